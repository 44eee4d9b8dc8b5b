package com.tallarix.gear.uitools;

import com.tallarix.swingbean.RossTextField;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;

/** Base of the one-line text entry fields: typed text is taken on Enter or when focus leaves. */
public abstract class EntryFieldText<T> extends EntryField<T> implements IDelayedCommitEditor {
    protected final JTextField field = new RossTextField();

    /** @param columns preferred width in characters, or -1 for none */
    protected EntryFieldText(int columns) {
        if (columns > 0) {
            field.setColumns(columns);
        }
        field.addActionListener(e -> textEntered());
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                textEntered();
            }
        });
    }

    /** Called on Enter and on focus loss: commits the typed text. */
    protected void textEntered() {
        commitEdit();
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
}
