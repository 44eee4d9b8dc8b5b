package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.swingbean.RossTextField;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * A read-only countdown. The value is the time left in units of 10^-precision seconds; every
 * setValue restarts the count from that value, and the display counts down to zero in real time.
 */
public class EntryFieldCountdown extends EntryField<Number> {
    private final ConstraintNumberRange range;
    private final JTextField field = new RossTextField();
    private final Timer timer = new Timer(100, e -> show());
    private long startMillis;
    private boolean disabled;

    public EntryFieldCountdown(ConstraintNumberRange range, int value) {
        this.range = range;
        field.setEditable(false);
        field.setColumns(8);
        field.setHorizontalAlignment(JTextField.RIGHT);
        // The count only ticks while the field is on screen.
        field.addHierarchyListener(e -> {
            if (field.isShowing() && !disabled) {
                timer.start();
            }
        });
        setEditable(true);
        setValue(range.getClosestValue(EntryFieldSlider.typed(range, value)));
        setEditable(false);
    }

    /** Every value, even an equal one, restarts the count. */
    @Override
    public void setValue(Number value, boolean force, boolean notify) {
        super.setValue(value, true, notify);
    }

    /** A disabled countdown stands still and is greyed out. */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        field.setEnabled(!disabled);
        updateControls();
    }

    private long valueMillis() {
        return getValue() == null ? 0 : Math.round(getValue().doubleValue() * 1000 / EntryFieldSlider.scale(range));
    }

    private void show() {
        long left = Math.max(0, valueMillis() - (disabled ? 0 : System.currentTimeMillis() - startMillis));
        long s = left / 1000;
        String text = String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        field.setText(range.getRealPrecision() > 0 ? text + "." + (left % 1000) / 100 : text);
        if (left == 0 || disabled || !field.isShowing()) {
            timer.stop();
        }
    }

    @Override
    public void updateControls() {
        startMillis = System.currentTimeMillis();
        show();
        if (!disabled && valueMillis() > 0) {
            timer.start();
        }
    }

    @Override
    public JComponent getControl() {
        return field;
    }

    @Override
    public JComponent getEditingControl() {
        return null;
    }

    @Override
    public String getSetting() {
        return String.valueOf(getValue());
    }
}
