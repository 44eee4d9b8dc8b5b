package com.tallarix.gear.uitools;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** The program's base dialog; without an owner it attaches to the active frame. */
public class AppDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public AppDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public AppDialog(String title, boolean modal) {
        this(activeFrame(), title, modal);
    }

    /** The frame of the focused window, else the shared option-pane frame. */
    private static Frame activeFrame() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return JOptionPane.getFrameForComponent(w);
    }
}
