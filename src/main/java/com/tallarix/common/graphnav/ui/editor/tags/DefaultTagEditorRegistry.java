package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The global list of tag editor providers the page editor consults for every edited element.
 */
public class DefaultTagEditorRegistry {
    private static final DefaultTagEditorRegistry DEFAULT = new DefaultTagEditorRegistry();

    private final List<ITagEditorProvider> providers = new CopyOnWriteArrayList<>();

    public static DefaultTagEditorRegistry getDefault() {
        return DEFAULT;
    }

    public void registerEditorProvider(ITagEditorProvider p) {
        providers.add(p);
    }

    /**
     * Lets every registered provider, then each extra one (for example the context's own factory),
     * that can edit the element add its panels. Returns true if any of them added something.
     */
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event,
                                         ITagEditorProvider... extra) {
        boolean added = false;
        for (ITagEditorProvider p : providers)
            added |= p.canEdit(editor, target, event) && p.addAttributesToEditor(editor, target, event);
        for (ITagEditorProvider p : extra)
            added |= (p != null) && p.canEdit(editor, target, event) && p.addAttributesToEditor(editor, target, event);
        return added;
    }
}
