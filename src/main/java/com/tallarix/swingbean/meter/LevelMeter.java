package com.tallarix.swingbean.meter;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * An LED-segment level meter: green, then yellow, then red segments, lit from the start up to the
 * level. Vertical (bottom to top) unless horizontal (left to right); reverse flips the direction.
 */
public class LevelMeter extends JComponent {
    private static final long serialVersionUID = 1L;
    private int red = 2, yellow = 3, green = 10;
    private Color redColor = Color.RED, yellowColor = Color.YELLOW, greenColor = Color.GREEN;
    private boolean horizontal, reverse;
    private int level;

    public void setRedLEDCount(int n) {
        red = Math.max(0, n);
        repaint();
    }

    public void setYellowLEDCount(int n) {
        yellow = Math.max(0, n);
        repaint();
    }

    public void setGreenLEDCount(int n) {
        green = Math.max(0, n);
        repaint();
    }

    /** A null colour keeps the current one. */
    public void setRedLevelColor(Color c) {
        redColor = c != null ? c : redColor;
        repaint();
    }

    public void setYellowLevelColor(Color c) {
        yellowColor = c != null ? c : yellowColor;
        repaint();
    }

    public void setGreenLevelColor(Color c) {
        greenColor = c != null ? c : greenColor;
        repaint();
    }

    public void setHorizontal(boolean h) {
        horizontal = h;
        repaint();
    }

    public void setReverse(boolean r) {
        reverse = r;
        repaint();
    }

    public int getTotalLEDs() {
        return red + yellow + green;
    }

    public int getLevel() {
        return level;
    }

    /** Sets the number of lit LEDs, clamped to 0..getTotalLEDs(). */
    public void setLevel(int ledsLit) {
        int l = Math.max(0, Math.min(getTotalLEDs(), ledsLit));
        if (l != level) {
            level = l;
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        int n = getTotalLEDs();
        if (n == 0) {
            return;
        }
        double len = (horizontal ? getWidth() : getHeight()) / (double) n;
        for (int i = 0; i < n; i++) {
            Color c = i < green ? greenColor : i < green + yellow ? yellowColor : redColor;
            g.setColor(i < level ? c : c.darker().darker().darker());
            // position along the meter, counted from its start
            int pos = reverse != horizontal ? (int) (i * len) : (int) ((n - 1 - i) * len);
            int size = Math.max(1, (int) len - 1);
            if (horizontal) {
                g.fillRect(pos, 0, size, getHeight());
            } else {
                g.fillRect(0, pos, getWidth(), size);
            }
        }
    }
}
