package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates one kind of task (for example a parameter change) for the task list editor.
 */
public interface ITaskEditor {
    /** The name shown in the task list editor's "Add" menu. */
    String getName();

    /**
     * Asks the user for the task and returns a new, unparented element named tagName in doc, or
     * null on cancel.
     */
    Element createTask(Component parent, IStyledElementContext<?> ctx, Document doc, String tagName);
}
