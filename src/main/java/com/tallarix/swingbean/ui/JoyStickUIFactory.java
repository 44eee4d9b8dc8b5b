/*
 * Supplies Swing UI delegates for a JoyStick. Each factory method picks a mix of three flags for
 * one shared delegate class: square pad or round stick, absolute or relative pointer tracking, and
 * spring back on release. On install, the delegate adds one mouse adapter that drives the stick's
 * value through setValue and the value-adjusting flag. The delegate paints the background, the
 * outline, a crosshair or stem, and a knob placed by scaling the current value into the
 * component's bounds. Drag and release do nothing unless a press has first set adjusting.
 */
package com.tallarix.swingbean.ui;

import com.tallarix.swingbean.JoyStick;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/** Builds the painting and mouse delegates of a {@link JoyStick} in its four looks. */
public class JoyStickUIFactory {

    /** Square pad with a crosshair; dragging moves the value by the drag distance. */
    public static ComponentUI createJoyStickSquareUI(JoyStick joy) {
        return new JoyStickUI(true, false, false);
    }

    /** Square pad; the value jumps to the pointer and stays there. */
    public static ComponentUI createJoyAbsoluteSquareUI(JoyStick joy) {
        return new JoyStickUI(true, true, false);
    }

    /** Round stick that springs back to the centre on release. */
    public static ComponentUI createJoyStickUI(JoyStick joy) {
        return new JoyStickUI(false, true, true);
    }

    /** Round stick; when absolute it stays where released, otherwise it springs back. */
    public static ComponentUI createJoyStickUI(JoyStick joy, boolean absolute) {
        // Round sticks always track the pointer absolutely; the flag only decides whether the
        // stick springs back.
        return new JoyStickUI(false, true, !absolute);
    }

    /** The UI delegate shared by all looks. */
    public static class JoyStickUI extends ComponentUI {
        private final boolean square, absolute, springBack;
        private JoyStick joy;
        /**
         * Pointer position of the last applied relative step. An axis is only advanced once it
         * yields a nonzero value step, so slow drags add up instead of rounding away.
         */
        private int lastX, lastY;
        private final MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press on a disabled stick leaves adjusting false, so the drag and release
                // handlers that follow also return early.
                if (!joy.isEnabled()) {
                    return;
                }
                joy.setValueAdjusting(true);
                lastX = e.getX();
                lastY = e.getY();
                if (absolute) {
                    moveTo(e);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!joy.isValueAdjusting()) {
                    return;
                }
                if (absolute) {
                    moveTo(e);
                } else {
                    // Pixel motion is scaled by range over size; Math.max(1, ...) keeps a
                    // zero-size component from dividing by zero. For a range of 0..100 across 400
                    // pixels, 1 pixel gives round(0.25) = 0 and lastX stays put. After 2 pixels,
                    // round(0.5) = 1. The y term is reversed because screen y grows downward while
                    // the value grows upward.
                    int dx = (int) Math.round((e.getX() - lastX) * (double) (joy.getxMax() - joy.getxMin()) / Math.max(1, joy.getWidth()));
                    int dy = (int) Math.round((lastY - e.getY()) * (double) (joy.getyMax() - joy.getyMin()) / Math.max(1, joy.getHeight()));
                    if (dx != 0) {
                        lastX = e.getX();
                    }
                    if (dy != 0) {
                        lastY = e.getY();
                    }
                    joy.setValue(joy.getxValue() + dx, joy.getyValue() + dy);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!joy.isValueAdjusting()) {
                    return;
                }
                if (springBack) {
                    // Springs back to the integer midpoint: -100..100 gives 0, and 0..255 gives
                    // 127.
                    joy.setValue((joy.getxMin() + joy.getxMax()) / 2, (joy.getyMin() + joy.getyMax()) / 2);
                }
                // Adjusting is cleared only after the spring-back value has been set.
                joy.setValueAdjusting(false);
            }
        };

        public JoyStickUI(boolean square, boolean absolute, boolean springBack) {
            this.square = square;
            this.absolute = absolute;
            this.springBack = springBack;
        }

        private void moveTo(MouseEvent e) {
            // Maps the pointer's fraction of the width and height onto the ranges, with y flipped
            // so the top is yMax. With a height of 100, y = 25 gives fy = 0.75, so a 0..200 range
            // gives 150.
            double fx = e.getX() / (double) Math.max(1, joy.getWidth());
            double fy = 1 - e.getY() / (double) Math.max(1, joy.getHeight());
            joy.setValue((int) Math.round(joy.getxMin() + fx * (joy.getxMax() - joy.getxMin())),
                    (int) Math.round(joy.getyMin() + fy * (joy.getyMax() - joy.getyMin())));
        }

        @Override
        public void installUI(JComponent c) {
            // The component must be stored before any mouse event, because every handler and paint
            // reads joy.
            joy = (JoyStick) c;
            joy.addMouseListener(mouse);
            joy.addMouseMotionListener(mouse);
        }

        @Override
        public void uninstallUI(JComponent c) {
            c.removeMouseListener(mouse);
            c.removeMouseMotionListener(mouse);
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // One pixel less than the size, so the outline drawn at these bounds stays visible.
            int w = c.getWidth() - 1, h = c.getHeight() - 1;
            // A disabled stick uses the look and feel's disabled label colour; if that is null,
            // gray is used.
            Color fg = c.isEnabled() ? c.getForeground() : UIManager.getColor("Label.disabledForeground");
            Color sel = UIManager.getColor("List.selectionBackground");
            g2.setColor(c.getBackground());
            if (square) {
                g2.fillRect(0, 0, w, h);
            } else {
                g2.fillOval(0, 0, w, h);
            }
            g2.setColor(fg == null ? Color.GRAY : fg);
            if (square) {
                g2.drawRect(0, 0, w, h);
            } else {
                g2.drawOval(0, 0, w, h);
            }
            // The knob is placed by its fraction of the range, with y flipped. For a range of
            // 0..100 with value 25 and w = 200, kx = 50. A zero-width range divides by 1.
            int kx = (int) (w * (joy.getxValue() - joy.getxMin()) / (double) Math.max(1, joy.getxMax() - joy.getxMin()));
            int ky = h - (int) (h * (joy.getyValue() - joy.getyMin()) / (double) Math.max(1, joy.getyMax() - joy.getyMin()));
            // The knob radius is a tenth of the smaller side, but at least 4: a 201 by 101
            // component gives w = 200, h = 100, r = 10.
            int r = Math.max(4, Math.min(w, h) / 10);
            if (square) {
                g2.drawLine(kx, 0, kx, h);
                g2.drawLine(0, ky, w, ky);
            } else {
                // The round look draws a thick stem from the centre to the knob instead of a
                // crosshair.
                g2.setStroke(new BasicStroke(3f));
                g2.drawLine(w / 2, h / 2, kx, ky);
            }
            // The knob uses the list selection colour, or blue when the look and feel has none.
            g2.setColor(sel == null ? Color.BLUE : sel);
            g2.fillOval(kx - r, ky - r, 2 * r, 2 * r);
            g2.dispose();
        }
    }
}
