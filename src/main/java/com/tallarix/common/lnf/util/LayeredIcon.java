/*
 * Combines two icons into one sized to the larger width and the larger height. The base is painted
 * first so the overlay lands on top, each centred in that shared box.
 */
package com.tallarix.common.lnf.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon that paints a base icon and then an overlay icon centred over it.
 */
public class LayeredIcon implements Icon {
    private final Icon base, overlay;

    public LayeredIcon(Icon base, Icon overlay) {
        this.base = base;
        this.overlay = overlay;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // For example, a 16x16 base with an 8x8 overlay gives a 16x16 icon, with the base at x and
        // the overlay at x+4.
        base.paintIcon(c, g, x + (getIconWidth() - base.getIconWidth()) / 2, y + (getIconHeight() - base.getIconHeight()) / 2);
        overlay.paintIcon(c, g, x + (getIconWidth() - overlay.getIconWidth()) / 2, y + (getIconHeight() - overlay.getIconHeight()) / 2);
    }

    public int getIconWidth() {
        return Math.max(base.getIconWidth(), overlay.getIconWidth());
    }

    public int getIconHeight() {
        return Math.max(base.getIconHeight(), overlay.getIconHeight());
    }
}
