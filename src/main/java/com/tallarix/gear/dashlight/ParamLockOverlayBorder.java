/*
 * Decorates a component's border so that, while a param view is open and rights-locked, a lock
 * icon is drawn in the top-right corner over the inner border. installAsBorder replaces the
 * component's border with this wrapper. Insets and opacity come from the inner border, so layout
 * is unchanged. The icon image is loaded once and shared by all instances.
 */
package com.tallarix.gear.dashlight;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Border that wraps a control's own border and paints a lock in its corner while the view's
 * param is rights-locked.
 */
public class ParamLockOverlayBorder extends AbstractBorder {
    private static final long serialVersionUID = 1L;
    private static Image lockImage;

    private final Border inner;
    private final ParamView view;

    public ParamLockOverlayBorder(Border inner, ParamView view) {
        this.inner = inner;
        this.view = view;
    }

    /** Wraps the component's current border (once) with a lock overlay for the view. */
    public static void installAsBorder(JComponent comp, ParamView view) {
        if (comp == null || view == null) {
            return;
        }
        Border b = comp.getBorder();
        // Unwrapping an existing overlay keeps repeated installs from nesting overlays. The old
        // wrapper's view is replaced by the new one.
        if (b instanceof ParamLockOverlayBorder) {
            b = ((ParamLockOverlayBorder) b).inner;
        }
        comp.setBorder(new ParamLockOverlayBorder(b, view));
    }

    private static synchronized Image getLockImage() {
        // Loaded lazily under the class lock. When the resource is missing, the field stays null
        // and loading is tried again on the next paint.
        if (lockImage == null) {
            URL url = MenuPage.class.getResource("images/lock_16.png");
            lockImage = url == null ? null : new ImageIcon(url).getImage();
        }
        return lockImage;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (inner != null) {
            inner.paintBorder(c, g, x, y, width, height);
        }
        if (!view.isClosed() && view.isRightsLocked()) {
            Image img = getLockImage();
            if (img != null) {
                // The icon is at most 16 pixels and shrinks to the smaller side. On a 40 by 10
                // area it is 10 square, drawn at x + 30.
                int s = Math.min(16, Math.min(width, height));
                g.drawImage(img, x + width - s, y, s, s, null);
            }
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        Insets i = inner == null ? new Insets(0, 0, 0, 0) : inner.getBorderInsets(c);
        insets.set(i.top, i.left, i.bottom, i.right);
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return inner != null && inner.isBorderOpaque();
    }
}
