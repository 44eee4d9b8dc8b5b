package com.tallarix.common.graphnav.ui.editor.attributes;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Editor widget for one attribute. Each edit is written into the values map the editor was built
 * with, then announced as a "value" property change.
 */
public interface IAttributeEditor {
    void addPropertyChangeListener(String property, PropertyChangeListener l);

    JComponent getComponent();

    String getLabel();
}
