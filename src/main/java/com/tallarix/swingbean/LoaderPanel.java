/*
 * Draws a translucent busy overlay, with a turning arc and a status line, over one target panel;
 * it sits in the MODAL_LAYER of that panel's root pane. initForPanel records the panel, hooks its
 * move, resize and hierarchy events, makes a fresh token and marks the overlay showing.
 * showLoadProgress replaces the text, and loadComplete hides the overlay. Every state change ends
 * in place(), the only method that adds, positions or removes the overlay and starts or stops the
 * spin timer. As a result, the overlay appears only while a load is showing and the panel itself
 * is on screen.
 */
package com.tallarix.swingbean;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Busy overlay laid over a panel in its window's layered pane: a spinner with the load status.
 * Each initForPanel starts a new load with a new token; only that token (or loadComplete()) ends it.
 */
public class LoaderPanel extends JComponent implements ILoaderPanel {
    private static final long serialVersionUID = 1L;
    private JComponent panel;
    private Object token;
    private String status = "";
    private boolean showing;
    private boolean blocking;
    private int step;
    /**
     * Each 100 ms tick advances step, which drives the arc angle, and repaints. place() keeps the
     * timer running only while the overlay is placed, so a hidden loader does not tick.
     */
    private final Timer spin = new Timer(100, e -> {
        step++;
        repaint();
    });
    /**
     * Keeps the overlay over the panel as it moves or resizes. initForPanel moves this listener
     * from the old panel to the new one when the target changes.
     */
    private final ComponentAdapter follow = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            place();
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            place();
        }
    };

    public LoaderPanel() {
        setOpaque(false);
    }

    @Override
    public Object initForPanel(JComponent target, boolean blockInput) {
        if (panel != target) {
            if (panel != null) {
                panel.removeComponentListener(follow);
            }
            panel = target;
            panel.addComponentListener(follow);
            panel.addHierarchyListener(e -> place());
        }
        if (blockInput && !blocking) {
            // A mouse listener makes the overlay, not the page below, the target of clicks.
            addMouseListener(new MouseAdapter() { });
            blocking = true;
        }
        // A new Object per call means a token from an earlier load no longer matches, so a late
        // loadComplete(token) from that load cannot hide this one.
        token = new Object();
        status = "";
        showing = true;
        place();
        return token;
    }

    @Override
    public boolean isPanelVisible() {
        return showing;
    }

    @Override
    public void showLoadProgress(String text) {
        status = text == null ? "" : text;
        place();
    }

    @Override
    public void loadComplete(Object t) {
        // Compared by identity. After loadComplete() the token is null, so every earlier token is
        // ignored, while a null argument just hides the loader again.
        if (t == token) {
            loadComplete();
        }
    }

    @Override
    public void loadComplete() {
        showing = false;
        token = null;
        place();
    }

    /** Adds, moves or removes the overlay to match the panel and the showing state. */
    private void place() {
        // Removes the overlay when no load is showing, the panel is in no window yet, or the panel
        // is not on screen. The hierarchy listener calls place() again once the panel is added or
        // shown.
        JRootPane root = panel == null ? null : SwingUtilities.getRootPane(panel);
        if (!showing || root == null || !panel.isShowing()) {
            spin.stop();
            Container parent = getParent();
            if (parent != null) {
                parent.remove(this);
                parent.repaint();
            }
            return;
        }
        JLayeredPane lp = root.getLayeredPane();
        if (getParent() != lp) {
            lp.add(this, JLayeredPane.MODAL_LAYER);
        }
        // Panel bounds are in its parent's coordinates, so they are converted to the layered
        // pane's. For example, a panel at (10, 20) in a parent placed at (100, 50) in the pane
        // gives an overlay at (110, 70).
        setBounds(SwingUtilities.convertRectangle(panel.getParent(), panel.getBounds(), lp));
        spin.start();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color bg = panel != null ? panel.getBackground() : UIManager.getColor("Panel.background");
        // The background is painted at 75% opacity to dim the page while leaving it visible. The
        // composite is then reset to opaque SrcOver for the arc and the text.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));
        g2.setColor(bg == null ? Color.GRAY : bg);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setComposite(AlphaComposite.SrcOver);
        Color fg = panel != null ? panel.getForeground() : Color.BLACK;
        g2.setColor(fg == null ? Color.BLACK : fg);
        int cx = getWidth() / 2, cy = getHeight() / 2, r = 14;
        g2.setStroke(new BasicStroke(3f));
        // The 270-degree arc starts at -(step*30) mod 360, so it turns 30 degrees clockwise per
        // tick, a full turn every 12 ticks (1.2 s). Its centre is 10 pixels above the middle so
        // the status text fits below it.
        g2.drawArc(cx - r, cy - r - 10, 2 * r, 2 * r, -(step * 30) % 360, 270);
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(status, cx - fm.stringWidth(status) / 2, cy + r + fm.getAscent());
        g2.dispose();
    }
}
