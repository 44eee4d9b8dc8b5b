package com.tallarix.gear.uitools;

/** A one-line text field for a string param. */
public class EntryFieldString extends EntryFieldText<String> {

    /** @param length preferred width in characters, or -1 for none */
    public EntryFieldString(int length, String value) {
        super(length);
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
    public void updateControls() {
        field.setText(getValue() == null ? "" : getValue());
        field.setCaretPosition(0);
    }

    @Override
    public String getSetting() {
        return getValue();
    }
}
