package com.tallarix.gear.dashlight;

import com.tallarix.common.util.IMustBeClosed;

import javax.swing.JComponent;

/**
 * A Swing view of a param (or a placeholder for one); it must be closed when no longer shown.
 */
public interface DataView extends IMustBeClosed {
    @Override
    void close();

    JComponent getControl();

    void setEditable(boolean editable);

    LabelInfo getLabelText();

    String getID();

    int getFillHint();
}
