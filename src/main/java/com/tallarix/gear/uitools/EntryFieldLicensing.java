package com.tallarix.gear.uitools;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A text field for a licence string, framed with the param's name. It only edits the text. */
public class EntryFieldLicensing extends EntryFieldString {
    private final JPanel panel = new JPanel(new BorderLayout());

    public EntryFieldLicensing(String paramName, String value) {
        super(40, value);
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createTitledBorder(paramName));
        panel.add(field, BorderLayout.CENTER);
    }

    @Override
    public JComponent getControl() {
        return panel;
    }
}
