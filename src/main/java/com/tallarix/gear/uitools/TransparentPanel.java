package com.tallarix.gear.uitools;

import javax.swing.JPanel;

/** An empty panel that paints nothing, used as a filler. */
public class TransparentPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public TransparentPanel() {
        setOpaque(false);
    }
}
