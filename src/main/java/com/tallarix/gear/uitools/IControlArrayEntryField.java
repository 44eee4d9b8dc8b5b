package com.tallarix.gear.uitools;

import javax.swing.JComponent;

/** An entry field made of one component per choice, laid out separately with expand="true". */
public interface IControlArrayEntryField {
    /** Never null. */
    JComponent[] getControls();
}
