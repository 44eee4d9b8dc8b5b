/*
 * Wraps a Swing toggle button or checkbox as an integer entry field whose selection maps to one of
 * two NamedChoice values. The action listener reports each press through userChanged, and
 * updateControls redraws selection, caption and formatting from the stored value. With instantOff,
 * a press that turns the button on reports the true value and then sets the field back to the
 * false value, so the control acts as a momentary push.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * A two-state button or checkbox: selected means the true choice's value, anything else shows as
 * unselected. With instantOff a press sends the true value and the button goes straight back to off.
 */
public class EntryFieldToggleButton extends EntryField<Integer> {
    private final NamedChoice trueValue, falseValue;
    private final GenericControlFormatter<Component> cf;
    private final AbstractButton button;

    public static EntryField<Integer> createIntToggle(int value, NamedChoice trueValue, NamedChoice falseValue,
            GenericControlFormatter<Component> cf, boolean asButton, boolean instantOff) {
        return new EntryFieldToggleButton(value, trueValue, falseValue, cf, asButton, instantOff);
    }

    public EntryFieldToggleButton(int value, NamedChoice trueValue, NamedChoice falseValue, GenericControlFormatter<Component> cf,
            boolean asButton, boolean instantOff) {
        this.trueValue = trueValue;
        this.falseValue = falseValue;
        this.cf = cf;
        button = asButton ? new JToggleButton() : new JCheckBox();
        button.addActionListener(e -> {
            userChanged(button.isSelected() ? trueValue.getValue() : falseValue.getValue());
            // userChanged has already reported the true value at this point, so the reset to the
            // false value comes after the report.
            if (instantOff && button.isSelected()) {
                setValue(falseValue.getValue());
            }
        });
        setEditable(true);
        // setEditable runs first, so the button is enabled before the starting value is shown.
        setValue(value);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        button.setEnabled(editable);
    }

    @Override
    public JComponent getControl() {
        return button;
    }

    @Override
    public JComponent getEditingControl() {
        return button;
    }

    @Override
    public void updateControls() {
        // Any value other than the true choice's value shows as unselected with the false choice's
        // name, and so does null. Example: with true 1 and false 0, a value of 5 shows the false
        // caption.
        boolean on = getValue() != null && getValue() == trueValue.getValue();
        button.setSelected(on);
        String name = (on ? trueValue : falseValue).getName();
        // The caption gets the name with its format info stripped, while formatControl gets the
        // full name so it can apply that formatting to the button.
        button.setText(cf.removeFormatInfo(name));
        cf.formatControl(name, button);
    }

    @Override
    public String getSetting() {
        return String.valueOf(getValue());
    }
}
