/*
 * Maps a scroll bar's int value directly onto the range, converting each adjustment with
 * EntryFieldSlider.typed to the range's number type before userChanged.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

/** A scroll bar over an integer range; null increments keep the scroll bar defaults. */
public class EntryFieldScrollBar extends EntryField<Number> {
    private final ConstraintNumberRange range;
    private final JScrollBar bar;

    public EntryFieldScrollBar(ConstraintNumberRange range, int value, Integer increment, Integer blockIncrement, boolean horizontal) {
        this.range = range;
        int min = range.getMinval().intValue(), max = range.getMaxval().intValue();
        // The thumb is a tenth of the span, at least 1 and at most Integer.MAX_VALUE / 2: 0..100
        // gives 10, 0..5 gives 1. The long subtraction keeps wide ranges from overflowing int.
        int extent = Math.max(1, (int) Math.min(Integer.MAX_VALUE / 2, ((long) max - min) / 10));
        bar = new JScrollBar(horizontal ? JScrollBar.HORIZONTAL : JScrollBar.VERTICAL);
        // The thumb takes extent units, so the model's maximum lies that far past the range.
        bar.getModel().setRangeProperties(min, extent, min, (int) Math.min(Integer.MAX_VALUE, (long) max + extent), false);
        if (increment != null) {
            bar.setUnitIncrement(increment);
        }
        if (blockIncrement != null) {
            bar.setBlockIncrement(blockIncrement);
        }
        bar.addAdjustmentListener(e -> userChanged(EntryFieldSlider.typed(this.range, bar.getValue())));
        setEditable(true);
        setValue(EntryFieldSlider.typed(range, value));
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        bar.setEnabled(editable);
    }

    @Override
    public JComponent getControl() {
        return bar;
    }

    @Override
    public JComponent getEditingControl() {
        return bar;
    }

    @Override
    public void updateControls() {
        if (getValue() != null) {
            // A fractional value is truncated by intValue.
            bar.setValue(getValue().intValue());
        }
    }

    @Override
    public String getSetting() {
        return String.valueOf(getValue());
    }
}
