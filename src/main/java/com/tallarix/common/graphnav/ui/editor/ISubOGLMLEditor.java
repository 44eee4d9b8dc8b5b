package com.tallarix.common.graphnav.ui.editor;

import java.awt.Component;

/**
 * A fixer that brings its own named panel, shown as a tab of the editor.
 */
public interface ISubOGLMLEditor extends IReplacementFixer {
    Component getComponent();

    String getName();
}
