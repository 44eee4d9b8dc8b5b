package com.tallarix.swingbean;

import javax.swing.JTextField;

/** The standard text field of the program's panels; styling comes from the control formatter. */
public class RossTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    public RossTextField() {
        super();
    }

    public RossTextField(String text) {
        super(text);
    }
}
