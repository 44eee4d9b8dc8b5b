package com.tallarix.swingbean.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Modal OK/Cancel dialog around a content panel. OK is refused while the validator reports a
 * message (a null message means the state is valid).
 */
public class StateValidatingDialog {

    /**
     * Shows content modally; returns true when closed with OK. A null size lets the dialog size
     * itself; a null validator accepts every state.
     */
    public static boolean showDialog(Component parent, JComponent content, String title, String cancelText,
                                     String okText, Dimension size, Supplier<String> validator) {
        Window owner = ((parent == null) || (parent instanceof Window)) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        final JDialog dlg = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
        final boolean[] ok = {false};
        final JLabel message = new JLabel(" ");
        JButton okButton = new JButton(okText);
        JButton cancelButton = new JButton(cancelText);
        okButton.addActionListener(e -> {
            String msg = (validator == null) ? null : validator.get();
            if (msg != null) {
                message.setText(msg);
                JOptionPane.showMessageDialog(dlg, msg, title, JOptionPane.WARNING_MESSAGE);
                return;
            }
            ok[0] = true;
            dlg.dispose();
        });
        cancelButton.addActionListener(e -> dlg.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(okButton);
        JPanel south = new JPanel(new BorderLayout());
        south.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        south.add(message, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);

        dlg.getContentPane().add(content, BorderLayout.CENTER);
        dlg.getContentPane().add(south, BorderLayout.SOUTH);
        dlg.getRootPane().setDefaultButton(okButton);
        if (size != null)
            dlg.setSize(size);
        else
            dlg.pack();
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);
        return ok[0];
    }
}
