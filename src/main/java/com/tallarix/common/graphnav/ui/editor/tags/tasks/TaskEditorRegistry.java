package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The global list of task editors offered by every task list editor.
 */
public class TaskEditorRegistry {
    private static final TaskEditorRegistry DEFAULT = new TaskEditorRegistry();

    private final List<ITaskEditor> editors = new CopyOnWriteArrayList<>();

    public static TaskEditorRegistry getDefault() {
        return DEFAULT;
    }

    public void registerTaskEditor(ITaskEditor e) {
        editors.add(e);
    }

    public List<ITaskEditor> getTaskEditors() {
        return editors;
    }
}
