package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * The page editor as tag editor providers see it: category panels to fill and fixers to run on
 * commit.
 */
public interface IOGLMLEditor {
    /** The element being edited (for an insert, the new base tag, not yet in the document). */
    Element getExistingElement();

    /** The panel for one tab of a category, created on first use. */
    JPanel getComponentForCategory(String category, String tab);

    /** True if a fixer or sub-editor with this ID was added. */
    boolean isFixerRegistered(String fixerID);

    void addReplacementFixer(IReplacementFixer fixer);

    void addSubEditor(ISubOGLMLEditor sub);

    Component getComponentBeingEdited();

    ISelectionAcceptor getAcceptor();

    /** Closed together with the editor. */
    void addElementToCleanUp(IMustBeClosed c);
}
