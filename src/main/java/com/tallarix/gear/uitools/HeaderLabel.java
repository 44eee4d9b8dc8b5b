package com.tallarix.gear.uitools;

import java.awt.Font;

import javax.swing.JLabel;

/** A bold, slightly larger label used for header text. */
public class HeaderLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public HeaderLabel(String text) {
        super(text);
        setFont(getFont().deriveFont(Font.BOLD, getFont().getSize2D() + 2f));
    }
}
