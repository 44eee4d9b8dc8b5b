package com.tallarix.gear.uitools;

import com.tallarix.swingbean.RossTextField;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Edits an int as a dotted IPv4 address, first octet in the high byte. Text that is not a valid
 * address is reverted.
 */
public class EntryFieldIPAddressText extends EntryField<Integer> implements IDelayedCommitEditor {
    private final JTextField field = new RossTextField();

    public EntryFieldIPAddressText(int value) {
        field.setColumns(15);
        field.addActionListener(e -> commitEdit());
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitEdit();
            }
        });
        setEditable(true);
        setValue(value);
    }

    public static String toDotted(int ip) {
        return (ip >>> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /** Returns the address as an int, or null when the text is not four numbers 0-255. */
    public static Integer parseDotted(String s) {
        String[] parts = s.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int ip = 0;
        for (String p : parts) {
            if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
                return null;
            }
            ip = (ip << 8) | Integer.parseInt(p);
        }
        return ip;
    }

    @Override
    public void commitEdit() {
        Integer ip = parseDotted(field.getText());
        if (ip == null) {
            updateControls();
        } else if (!ip.equals(getValue())) {
            userChanged(ip);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        field.setEditable(editable);
        super.setEditable(editable);
    }

    @Override
    public JComponent getControl() {
        return field;
    }

    @Override
    public JComponent getEditingControl() {
        return field;
    }

    @Override
    public void updateControls() {
        field.setText(getValue() == null ? "" : toDotted(getValue()));
    }

    @Override
    public String getSetting() {
        return field.getText();
    }
}
