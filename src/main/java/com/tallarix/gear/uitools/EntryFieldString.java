package com.tallarix.gear.uitools;

import com.tallarix.swingbean.RossTextField;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;

/** A one-line text field; typed text is taken on Enter or when focus leaves. */
public class EntryFieldString extends EntryField<String> implements IDelayedCommitEditor {
    protected final JTextField field = new RossTextField();

    /** @param length preferred width in characters, or -1 for none */
    public EntryFieldString(int length, String value) {
        if (length > 0) {
            field.setColumns(length);
        }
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

    @Override
    public void commitEdit() {
        if (!field.getText().equals(getValue())) {
            userChanged(field.getText());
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
        field.setText(getValue() == null ? "" : getValue());
        field.setCaretPosition(0);
    }

    @Override
    public String getSetting() {
        return getValue();
    }
}
