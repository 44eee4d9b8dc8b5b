/*
 * Builds a JSlider, a JSpinner or both in one panel, by display type, and ties them to one Number
 * value: each control's change goes through typed to userChanged, and updateControls pushes the
 * value back into both. The slider works in int steps, the value times scale(range), while the
 * spinner holds the plain double. applyRange copies bounds, ticks, labels and spinner step onto
 * the controls, and updateRangeData swaps the range in later on the event thread. scale, typed and
 * format are shared with the progress bar, scroll bar and text number fields.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.Param;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * A numeric slider, spinner or fader over a number range. Display types: 0 horizontal slider,
 * 1 vertical slider (both with a spinner unless NoSpinner), 2 spinner only, 10/11 horizontal/vertical
 * slider alone, 12 fader bar. The slider works in steps of the range's precision.
 */
public class EntryFieldSlider extends EntryField<Number> implements IUpdatableRangeUI {
    /**
     * HexSpinner shows the spinner in hexadecimal; NoSpinner drops the spinner beside slider types
     * 0 and 1.
     */
    public enum SpinnerType { Normal, HexSpinner, NoSpinner }

    /**
     * Client-property keys on the slider through which setFill passes colour and anchor to
     * FillSliderUI.
     */
    private static final String FILL_COLOR = "EntryFieldSlider.fillColor", FILL_ANCHOR = "EntryFieldSlider.fillAnchor";
    private ConstraintNumberRange range;
    private String[] labels;
    private final boolean paintTicks;
    private final JPanel panel = new JPanel(new BorderLayout());
    private JSlider slider;
    private JSpinner spinner;

    public EntryFieldSlider(ConstraintNumberRange range, double value, int displayType, SpinnerType spinnerType,
            String[] labelOverrides, boolean paintTicks) {
        this.range = range;
        this.labels = labelOverrides;
        this.paintTicks = paintTicks;
        // Type 12 is built as a vertical slider, the same as 11.
        boolean vertical = displayType == 1 || displayType == 11 || displayType == 12;
        panel.setOpaque(false);
        if (displayType != 2) {
            slider = new JSlider(vertical ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
            slider.setOpaque(false);
            // Slider steps are divided back by the scale: at precision 2, position 1234 gives
            // 12.34.
            slider.addChangeListener(e -> userChanged(typed(this.range, slider.getValue() / scale(this.range))));
            panel.add(slider, BorderLayout.CENTER);
        }
        // Types 10, 11 and 12 never get a spinner; type 2 always does, whatever spinnerType says.
        if (displayType == 2 || ((displayType == 0 || displayType == 1) && spinnerType != SpinnerType.NoSpinner)) {
            // Unbounded at first; applyRange sets the bounds and step.
            spinner = new JSpinner(new SpinnerNumberModel(0.0, null, null, 1.0));
            if (spinnerType == SpinnerType.HexSpinner) {
                hexEditor(spinner);
            }
            spinner.addChangeListener(e -> userChanged(typed(this.range, ((Number) spinner.getValue()).doubleValue())));
            // Alone the spinner fills the panel; otherwise it sits below a vertical slider or
            // right of a horizontal one.
            panel.add(spinner, slider == null ? BorderLayout.CENTER : vertical ? BorderLayout.SOUTH : BorderLayout.EAST);
        }
        applyRange();
        setEditable(true);
        setValue(typed(range, value));
    }

    private static boolean isFloat(ConstraintNumberRange r) {
        // A null range counts as float; the type is compared modulo Param.TYPE_ARRAY, so types a
        // multiple of it apart are treated alike.
        return r == null || r.getType() % Param.TYPE_ARRAY == Param.TYPE_FLOAT32;
    }

    /** Slider steps per unit: 10^precision for a float range, 1 for whole numbers. */
    static double scale(ConstraintNumberRange r) {
        // Precision 3 gives 1000; a negative precision gives 1.
        return r != null && isFloat(r) ? Math.pow(10, Math.max(0, r.getRealPrecision())) : 1;
    }

    /** The value as the range's number type: Double (rounded to the precision), Long or Integer. */
    static Number typed(ConstraintNumberRange r, double v) {
        if (isFloat(r)) {
            // Without a range the double passes through unrounded. BigDecimal.valueOf starts from
            // the double's shortest decimal text, so 2.345 at precision 2 rounds half up to 2.35.
            return r == null ? v : BigDecimal.valueOf(v).setScale(Math.max(0, r.getRealPrecision()), RoundingMode.HALF_UP).doubleValue();
        }
        // INT64 ranges get a Long, every other whole-number type an Integer, both rounded to the
        // nearest whole.
        return r.getType() % Param.TYPE_ARRAY == Param.TYPE_INT64 ? (Number) Math.round(v) : (Number) (int) Math.round(v);
    }

    /** The value as text, with the precision's decimals for a float range. */
    static String format(ConstraintNumberRange r, double v) {
        // No range gives 2 decimals, a whole-number range none; toPlainString avoids exponent
        // form, and 3.14159 at precision 3 gives "3.142".
        int p = r == null ? 2 : isFloat(r) ? Math.max(0, r.getRealPrecision()) : 0;
        return BigDecimal.valueOf(v).setScale(p, RoundingMode.HALF_UP).toPlainString();
    }

    /** Shows and parses the spinner value as hexadecimal ("0x1F"). */
    private static void hexEditor(JSpinner s) {
        // A plain DefaultEditor replaces the NumberEditor, which also makes applyRange skip its
        // fraction-digit setup.
        s.setEditor(new JSpinner.DefaultEditor(s));
        JFormattedTextField ftf = ((JSpinner.DefaultEditor) s.getEditor()).getTextField();
        ftf.setEditable(true);
        ftf.setFormatterFactory(new DefaultFormatterFactory(new DefaultFormatter() {
            private static final long serialVersionUID = 1L;

            @Override
            public String valueToString(Object v) {
                return v == null ? "" : "0x" + Long.toHexString(((Number) v).longValue()).toUpperCase();
            }

            @Override
            public Object stringToValue(String t) throws ParseException {
                try {
                    // The 0x prefix is optional and case-insensitive; the result is a double to
                    // match the model's Double values.
                    return (double) Long.parseLong(t.trim().replaceFirst("(?i)^0x", ""), 16);
                } catch (NumberFormatException e) {
                    // Turning a bad number into ParseException lets the formatted field refuse the
                    // text.
                    throw new ParseException(t, 0);
                }
            }
        }));
    }

    /** Makes a click on the track move the thumb straight to the pointer. */
    static void jumpToClick(JSlider s) {
        // Each call adds another listener; only sliders whose UI extends BasicSliderUI, as
        // FillSliderUI does, react.
        s.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (s.isEnabled() && s.getUI() instanceof BasicSliderUI) {
                    BasicSliderUI ui = (BasicSliderUI) s.getUI();
                    s.setValue(s.getOrientation() == SwingConstants.HORIZONTAL ? ui.valueForXPosition(e.getX()) : ui.valueForYPosition(e.getY()));
                }
            }
        });
    }

    /**
     * Paints the track from the anchor ("min"/"left"/"bottom", "max"/"right"/"top", "center") to
     * the thumb in the given colour.
     */
    static void setFill(JSlider s, Color fill, String anchor) {
        if (fill != null) {
            // A null colour or anchor leaves the property already set, so the two can be set
            // separately.
            s.putClientProperty(FILL_COLOR, fill);
        }
        if (anchor != null) {
            s.putClientProperty(FILL_ANCHOR, anchor.trim().toLowerCase());
        }
        if (!(s.getUI() instanceof FillSliderUI)) {
            // The fill UI is installed once and replaces the slider's current UI.
            s.setUI(new FillSliderUI(s));
        }
        s.repaint();
    }

    /** A slider UI that fills the track between the anchor and the thumb. */
    private static class FillSliderUI extends BasicSliderUI {
        FillSliderUI(JSlider s) {
            super(s);
        }

        @Override
        public void paintTrack(Graphics g) {
            super.paintTrack(g);
            Color c = (Color) slider.getClientProperty(FILL_COLOR);
            if (c == null) {
                return;
            }
            Object a = slider.getClientProperty(FILL_ANCHOR);
            // "center" or "middle" anchors at the midpoint, "max", "right" or "top" at the
            // maximum, anything else, including no anchor, at the minimum; on 0..100 with anchor
            // "center" and value 80 the fill spans 50 to 80.
            int anchor = "center".equals(a) || "middle".equals(a) ? (slider.getMinimum() + slider.getMaximum()) / 2
                    : "max".equals(a) || "right".equals(a) || "top".equals(a) ? slider.getMaximum() : slider.getMinimum();
            Rectangle t = trackRect;
            g.setColor(c);
            if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
                int p1 = xPositionForValue(anchor), p2 = xPositionForValue(slider.getValue());
                // A 5-pixel band centred on the track, drawn between the anchor's and the thumb's
                // positions on whichever side the thumb lies.
                g.fillRect(Math.min(p1, p2), t.y + t.height / 2 - 2, Math.abs(p2 - p1), 5);
            } else {
                int p1 = yPositionForValue(anchor), p2 = yPositionForValue(slider.getValue());
                g.fillRect(t.x + t.width / 2 - 2, Math.min(p1, p2), 5, Math.abs(p2 - p1));
            }
        }
    }

    public void setJumpToClick(boolean on) {
        // Passing false adds nothing and leaves any earlier listener in place; type 2 has no
        // slider, so nothing happens.
        if (on && slider != null) {
            jumpToClick(slider);
        }
    }

    public void setFillColor(Color c) {
        if (slider != null) {
            setFill(slider, c, null);
        }
    }

    public void setAnchor(String anchor) {
        if (slider != null) {
            setFill(slider, null, anchor);
        }
    }

    /** Puts the range, ticks and label overrides on the slider and spinner. */
    private void applyRange() {
        // The updating flag is raised while the controls are reconfigured and then restored to its
        // earlier value rather than cleared, so an enclosing update stays marked.
        boolean was = updating;
        updating = true;
        double sc = scale(range), min = range.getMinval().doubleValue(), max = range.getMaxval().doubleValue();
        if (slider != null) {
            int smin = (int) Math.round(min * sc), smax = (int) Math.round(max * sc);
            slider.setMinimum(smin);
            slider.setMaximum(smax);
            // Major ticks every tenth of the span, at least 1: 0..1000 gives 100, 0..5 gives 1.
            slider.setMajorTickSpacing((int) Math.max(1, ((long) smax - smin) / 10));
            slider.setPaintTicks(paintTicks);
            if (labels != null && labels.length > 0) {
                Hashtable<Integer, JComponent> table = new Hashtable<Integer, JComponent>();
                for (int i = 0; i < labels.length; i++) {
                    // Labels spread evenly from minimum to maximum: three labels on 0..100 land at
                    // 0, 50 and 100, and a single label sits at the minimum. The long product
                    // keeps it from overflowing int.
                    table.put(labels.length == 1 ? smin : smin + (int) ((long) (smax - smin) * i / (labels.length - 1)), new JLabel(labels[i]));
                }
                slider.setLabelTable(table);
                slider.setPaintLabels(true);
            }
        }
        if (spinner != null) {
            SpinnerNumberModel m = (SpinnerNumberModel) spinner.getModel();
            m.setMinimum(min);
            m.setMaximum(max);
            Number step = range.getStepSize();
            // Without a positive step size the spinner moves one slider step, 1/scale, e.g. 0.01
            // at precision 2.
            m.setStepSize(step != null && step.doubleValue() > 0 ? step.doubleValue() : 1 / sc);
            // Only a NumberEditor gets fixed decimals; log10 of the scale is the precision, so
            // scale 100 shows exactly two.
            if (spinner.getEditor() instanceof JSpinner.NumberEditor) {
                ((JSpinner.NumberEditor) spinner.getEditor()).getFormat().setMinimumFractionDigits((int) Math.log10(sc));
                ((JSpinner.NumberEditor) spinner.getEditor()).getFormat().setMaximumFractionDigits((int) Math.log10(sc));
            }
        }
        updating = was;
    }

    @Override
    public boolean updateRangeData(ConstraintNumberRange constraint, Number currentValue, String[] labelOverrides) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Off the event thread the call re-posts itself and returns true before anything
            // changes.
            SwingUtilities.invokeLater(() -> updateRangeData(constraint, currentValue, labelOverrides));
            return true;
        }
        range = constraint;
        labels = labelOverrides;
        applyRange();
        setValue(typed(range, currentValue.doubleValue()), true, false);
        return true;
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if (slider != null) {
            slider.setEnabled(editable);
        }
        if (spinner != null) {
            spinner.setEnabled(editable);
        }
    }

    @Override
    public JComponent getControl() {
        return panel;
    }

    @Override
    public JComponent getEditingControl() {
        return spinner != null ? spinner : slider;
    }

    @Override
    public void updateControls() {
        if (getValue() == null) {
            return;
        }
        double v = getValue().doubleValue();
        if (slider != null) {
            // The slider takes the value in its int steps, rounded; the spinner takes the plain
            // double.
            slider.setValue((int) Math.round(v * scale(range)));
        }
        if (spinner != null) {
            spinner.setValue(v);
        }
    }

    @Override
    public String getSetting() {
        return getValue() == null ? "" : format(range, getValue().doubleValue());
    }
}
