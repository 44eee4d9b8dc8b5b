/*
 * Shows a number range as a round dial and keeps the value as a Number typed to that range. Wheel
 * turns pointer drags or mouse-wheel notches into values snapped to a step and fires ChangeEvents
 * only for those user turns. The outer field passes each event to userChanged after
 * EntryFieldSlider.typed. updateControls pushes the stored value back into the wheel without
 * firing an event. updateRangeData swaps the range on the event thread.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.function.DoubleFunction;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A rotary wheel over a number range, turned by dragging round its centre or with the mouse wheel. */
public class EntryFieldTouchWheel extends EntryField<Number> implements IUpdatableRangeUI {
    /**
     * Not final because updateRangeData replaces it; the formatting and change lambdas read
     * this.range, so they pick up the new range.
     */
    private ConstraintNumberRange range;
    private final Wheel wheel;

    public EntryFieldTouchWheel(ConstraintNumberRange range, double value, double numLoops, double zeroPointRadians, boolean loop) {
        this.range = range;
        wheel = new Wheel(range.getMinval().doubleValue(), range.getMaxval().doubleValue(), step(range), numLoops, zeroPointRadians, loop,
                v -> EntryFieldSlider.format(this.range, v));
        // The wheel fires only when setValue is called with user set, so values pushed in by
        // updateControls are not echoed back through userChanged.
        wheel.addChangeListener(e -> userChanged(EntryFieldSlider.typed(this.range, wheel.getValue())));
        setEditable(true);
        setValue(EntryFieldSlider.typed(range, value));
    }

    private static double step(ConstraintNumberRange r) {
        Number s = r.getStepSize();
        // A positive step size from the range is used as it is. Otherwise the step is one over
        // EntryFieldSlider.scale; if that scale were 100, each step would be 0.01.
        return s != null && s.doubleValue() > 0 ? s.doubleValue() : 1 / EntryFieldSlider.scale(r);
    }

    public void setThumbColor(Color c) {
        wheel.thumb = c;
        wheel.repaint();
    }

    @Override
    public boolean updateRangeData(ConstraintNumberRange constraint, Number currentValue, String[] labelOverrides) {
        // Off the event thread, the call re-posts itself and returns true right away, which the
        // interface counts as applied.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> updateRangeData(constraint, currentValue, labelOverrides));
            return true;
        }
        // During a drag the new range is refused, and the false result asks for a rebuild instead.
        if (wheel.dragging) {
            return false;
        }
        range = constraint;
        wheel.setRange(range.getMinval().doubleValue(), range.getMaxval().doubleValue(), step(range));
        setValue(EntryFieldSlider.typed(range, currentValue.doubleValue()), true, false);
        return true;
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        wheel.setEnabled(editable);
    }

    @Override
    public JComponent getControl() {
        return wheel;
    }

    @Override
    public JComponent getEditingControl() {
        return wheel;
    }

    @Override
    public void updateControls() {
        // While the user drags, the wheel keeps its own value so a refresh cannot pull the thumb
        // away from the pointer.
        if (getValue() != null && !wheel.dragging) {
            wheel.setValue(getValue().doubleValue(), false);
        }
    }

    @Override
    public String getSetting() {
        // An empty setting stands for no value; otherwise the value is formatted the same way as
        // the slider.
        return getValue() == null ? "" : EntryFieldSlider.format(range, getValue().doubleValue());
    }

    /**
     * The wheel itself: min..max spread over numLoops turns, clockwise from zero (radians from the
     * top). With loop, turning past max wraps to min. Fires a ChangeEvent on user turns.
     */
    static class Wheel extends JComponent {
        private static final long serialVersionUID = 1L;
        /**
         * raw holds the unsnapped value built up during a drag, so moves smaller than one step add
         * up instead of being lost to rounding; lastAngle is the pointer angle at the previous
         * event.
         */
        private double min, max, step, value, raw, lastAngle;
        private final double loops, zero;
        private final boolean loop;
        private final DoubleFunction<String> text;
        Color thumb;
        boolean dragging;

        Wheel(double min, double max, double step, double loops, double zero, boolean loop, DoubleFunction<String> text) {
            setRange(min, max, step);
            // A turn count below one is raised to one.
            this.loops = Math.max(1, loops);
            this.zero = zero;
            this.loop = loop;
            this.text = text;
            setPreferredSize(new Dimension(120, 120));
            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (isEnabled()) {
                        dragging = true;
                        // A drag starts from the current snapped value and the pointer's present
                        // angle, so only later movement changes the value.
                        raw = value;
                        lastAngle = angle(e);
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (dragging) {
                        double a = angle(e), d = a - lastAngle;
                        // atan2 jumps between π and -π at the bottom of the dial. Example: going
                        // from 3.1 to -3.1 gives -6.2, which is corrected to about 0.083, a small
                        // clockwise move.
                        d = d > Math.PI ? d - 2 * Math.PI : d < -Math.PI ? d + 2 * Math.PI : d;
                        lastAngle = a;
                        // One full turn covers (max-min)/loops. Example: with range 0..100 and two
                        // loops, a quarter turn (π/2) adds 12.5.
                        raw += d / (2 * Math.PI * Wheel.this.loops) * (Wheel.this.max - Wheel.this.min);
                        // Fitting raw each time keeps it from drifting outside the range, so
                        // turning back responds at once.
                        raw = fit(raw);
                        setValue(raw, true);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    dragging = false;
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    if (isEnabled()) {
                        // Each notch moves one step, and positive rotation lowers the value.
                        setValue(fit(value - e.getWheelRotation() * Wheel.this.step), true);
                    }
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
            addMouseWheelListener(ma);
        }

        void setRange(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
            repaint();
        }

        double getValue() {
            return value;
        }

        /** Wraps (loop) or clamps a value into min..max. */
        private double fit(double v) {
            double span = max - min;
            if (loop && span > 0) {
                // One step past max comes back to min.
                double period = span + step;
                // The period is one step longer than the span, so max and min stay distinct
                // positions. Example: with min 0, max 10 and step 1, the period is 11, so 11 maps
                // to 0 and -1 maps to 10. Java's % keeps the sign of the dividend, so the second
                // modulo brings negative values into range.
                return min + ((v - min) % period + period) % period;
            }
            // Without looping, or when the span is zero, the value is clamped to min..max.
            return Math.max(min, Math.min(max, v));
        }

        /** Sets the value snapped to the step; fires a ChangeEvent when user is set and it changed. */
        void setValue(double v, boolean user) {
            // The value is rounded to the nearest step counted from min, and only the upper side
            // is capped. Example: with range 0..10 and step 3, 10 snaps to 9, while 11 rounds to
            // 12 and is capped at 10.
            double snapped = Math.min(max, min + Math.round((v - min) / step) * step);
            // No repaint or event happens unless the snapped value actually changes, so drag moves
            // within one step stay quiet.
            if (snapped != value) {
                value = snapped;
                repaint();
                if (user) {
                    for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
                        l.stateChanged(new ChangeEvent(this));
                    }
                }
            }
        }

        void addChangeListener(ChangeListener l) {
            listenerList.add(ChangeListener.class, l);
        }

        /** Angle of the pointer, clockwise from the top. */
        private double angle(MouseEvent e) {
            // The arguments are passed as (dx, -dy), so zero points up and the angle grows
            // clockwise on screen. A pointer straight to the right of centre gives π/2.
            return Math.atan2(e.getX() - getWidth() / 2.0, getHeight() / 2.0 - e.getY());
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int d = Math.min(getWidth(), getHeight()) - 4, cx = getWidth() / 2, cy = getHeight() / 2, r = d / 2;
            // The ring is a sixth of the diameter wide, and never less than 6 pixels.
            int ring = Math.max(6, d / 6);
            g2.setStroke(new BasicStroke(ring));
            Color fg = isEnabled() ? getForeground() : UIManager.getColor("Label.disabledForeground");
            g2.setColor(fg == null ? Color.GRAY : fg);
            g2.drawOval(cx - r + ring / 2, cy - r + ring / 2, d - ring, d - ring);
            // When the range is empty or inverted, the thumb sits at the zero angle.
            double frac = max > min ? (value - min) / (max - min) : 0;
            // The thumb angle runs through loops full turns across the range; with two loops, the
            // midpoint of the range draws at the same spot as min.
            double a = zero + frac * loops * 2 * Math.PI;
            int tr = r - ring / 2;
            Color sel = thumb != null ? thumb : UIManager.getColor("List.selectionBackground");
            g2.setColor(sel == null ? Color.BLUE : sel);
            // The thumb is centred on the middle of the ring and drawn 4 pixels wider than the
            // ring.
            g2.fillOval((int) (cx + Math.sin(a) * tr) - ring / 2 - 2, (int) (cy - Math.cos(a) * tr) - ring / 2 - 2, ring + 4, ring + 4);
            g2.setColor(fg == null ? Color.GRAY : fg);
            String s = text.apply(value);
            FontMetrics fm = g2.getFontMetrics();
            // Half the ascent is added to the baseline so the text sits roughly centred in the
            // dial.
            g2.drawString(s, cx - fm.stringWidth(s) / 2, cy + fm.getAscent() / 2);
            g2.dispose();
        }
    }
}
