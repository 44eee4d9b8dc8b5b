/*
 * Paints a status dot of fixed size as an antialiased circle: an optional fill, then an optional
 * outline over it. Only the fill can change after construction, through setColor, so one icon can
 * be recoloured in place.
 */
package com.tallarix.swingbean.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/** A filled circle with a border, recoloured in place with setColor. */
public class DotIcon implements Icon {
    /** Default size of the status dots. */
    public static final int SIZE = 12;
    private final int size;
    private Color fill;
    private final Color border;

    public DotIcon(int size, Color fill, Color border) {
        this.size = size;
        this.fill = fill;
        this.border = border;
    }

    public void setColor(Color fill) {
        this.fill = fill;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Draws on a copy, so the hint and colours set here do not reach the caller's Graphics. A
        // null fill or border skips that layer.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (fill != null) {
            g2.setColor(fill);
            // A box of size - 1 keeps the outline inside the reported square. For size 12 the oval
            // box is 11 wide, so the outline covers pixels x to x + 11, which is 12 pixels.
            g2.fillOval(x, y, size - 1, size - 1);
        }
        if (border != null) {
            g2.setColor(border);
            g2.drawOval(x, y, size - 1, size - 1);
        }
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
