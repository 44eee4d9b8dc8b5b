package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.oglml.OGLMLException;

import org.w3c.dom.Element;

/**
 * Writes edited values onto the replacement element when an edit is committed.
 */
public interface IReplacementFixer {
    /** Identifies the fixer so a provider can tell it is already registered; may be null. */
    String getFixerID();

    /** Returns the fixed replacement, or null to reject it. */
    Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException;
}
