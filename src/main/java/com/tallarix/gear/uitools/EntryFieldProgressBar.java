/*
 * Shows a number on a JProgressBar whose int scale is the range multiplied by
 * EntryFieldSlider.scale, so fractional values keep their precision as bar steps. updateRangeData
 * can replace the range later, which re-applies the bar bounds and the value, and updateControls
 * writes the value formatted by EntryFieldSlider.format as the bar's text.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** A read-only progress bar over a number range (0..100 without one), showing the value as text. */
public class EntryFieldProgressBar extends EntryField<Number> implements IUpdatableRangeUI {
    private ConstraintNumberRange range;
    private final JProgressBar bar = new JProgressBar();

    public EntryFieldProgressBar(double value) {
        this(null, value);
    }

    public EntryFieldProgressBar(ConstraintNumberRange range, double value) {
        this.range = range;
        bar.setStringPainted(true);
        applyRange();
        // The field is made editable only for the initial setValue and ends up read-only.
        setEditable(true);
        setValue(EntryFieldSlider.typed(range, value));
        setEditable(false);
    }

    /** True when the range in steps of the precision fits the bar's int range. */
    public static boolean canDisplayProgressBar(double max, double min, int realPrecision) {
        // Example: 0..100 at precision 2 needs 10000 steps and fits; at precision 8 it needs 1e10
        // and does not. A negative precision counts as 0.
        return max > min && (max - min) * Math.pow(10, Math.max(0, realPrecision)) <= Integer.MAX_VALUE;
    }

    private void applyRange() {
        double sc = EntryFieldSlider.scale(range);
        // With no range the scale is 1 and the bar runs 0..100; a float range 0..1.5 at precision
        // 1 becomes 0..15.
        bar.setMinimum(range == null ? 0 : (int) Math.round(range.getMinval().doubleValue() * sc));
        bar.setMaximum(range == null ? 100 : (int) Math.round(range.getMaxval().doubleValue() * sc));
    }

    @Override
    public boolean updateRangeData(ConstraintNumberRange constraint, Number currentValue, String[] labelOverrides) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Called off the event thread, the update is re-posted to it and true is returned
            // before it has run.
            SwingUtilities.invokeLater(() -> updateRangeData(constraint, currentValue, labelOverrides));
            return true;
        }
        range = constraint;
        applyRange();
        setValue(EntryFieldSlider.typed(range, currentValue.doubleValue()), true, false);
        return true;
    }

    @Override
    public JComponent getControl() {
        return bar;
    }

    @Override
    public JComponent getEditingControl() {
        return null;
    }

    @Override
    public void updateControls() {
        if (getValue() != null) {
            bar.setValue((int) Math.round(getValue().doubleValue() * EntryFieldSlider.scale(range)));
            bar.setString(getSetting());
        }
    }

    @Override
    public String getSetting() {
        return getValue() == null ? "" : EntryFieldSlider.format(range, getValue().doubleValue());
    }
}
