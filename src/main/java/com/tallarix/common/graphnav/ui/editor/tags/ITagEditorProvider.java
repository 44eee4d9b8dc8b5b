package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

/**
 * Plug-in that adds editing panels and replacement fixers for the elements it handles.
 */
public interface ITagEditorProvider {
    /** Whether this provider applies to editor.getExistingElement(). */
    boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event);

    /** Adds panels and fixers to the editor; true if something was added. */
    boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event);
}
