package com.tallarix.swingbean;

import javax.swing.JLabel;

/** The standard label of the program's panels; styling comes from the control formatter. */
public class RossLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public RossLabel(String text) {
        super(text);
    }
}
