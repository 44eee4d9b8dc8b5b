package com.tallarix.swingbean.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * A line graph of numbered points over a grid, with title and axis labels from a
 * {@link GraphPanelConfig}. The user drags points; each move fires an ActionEvent whose id is the
 * point index, unless the client property "DO-NOT-UPDATE" is TRUE (a mouse press clears it).
 * Point values are in data units; the data area spans the x and y axis entries. Subclasses may
 * override {@link #constrain} to limit moves and {@link #toScreenX}/{@link #toDataX} for a
 * non-linear x axis.
 */
public abstract class AbstractGraphPanel extends JComponent {
    private static final long serialVersionUID = 1L;
    public static final String DO_NOT_UPDATE = "DO-NOT-UPDATE";
    protected final GraphPanelConfig config;
    protected final Point2D.Double[] points;
    private int selected = -1;
    private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
    private final Insets margin = new Insets(30, 45, 35, 15);

    public AbstractGraphPanel(GraphPanelConfig config) {
        this.config = config;
        points = new Point2D.Double[config.getNumPoints()];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point2D.Double(minX() + (maxX() - minX()) * (i + 1) / (points.length + 1), (minY() + maxY()) / 2);
        }
        setBackground(Color.BLACK);
        setOpaque(true);
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A user gesture ends any hold set while values were being displayed.
                putClientProperty(DO_NOT_UPDATE, Boolean.FALSE);
                selected = pointAt(e.getX(), e.getY());
                repaint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (selected >= 0 && isEnabled()) {
                    Point2D.Double p = constrain(selected, toDataX(e.getX()), toDataY(e.getY()));
                    points[selected].setLocation(clamp(p.x, minX(), maxX()), clamp(p.y, minY(), maxY()));
                    repaint();
                    if (!Boolean.TRUE.equals(getClientProperty(DO_NOT_UPDATE))) {
                        ActionEvent ev = new ActionEvent(AbstractGraphPanel.this, selected, "pointMoved");
                        for (ActionListener l : listeners) {
                            l.actionPerformed(ev);
                        }
                    }
                }
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    public GraphPanelConfig getConfig() {
        return config;
    }

    /** Listeners receive an ActionEvent with the moved point's index as id. */
    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }

    public int getPointCount() {
        return points.length;
    }

    public Point2D.Double getPoint(int i) {
        return (Point2D.Double) points[i].clone();
    }

    /** Moves a point from outside (e.g. a param value); fires nothing. */
    public void setPoint(int i, double x, double y) {
        points[i].setLocation(x, y);
        repaint();
    }

    public int getSelectedPoint() {
        return selected;
    }

    /** Limits where a dragged point may go; by default anywhere. */
    protected Point2D.Double constrain(int index, double x, double y) {
        return new Point2D.Double(x, y);
    }

    protected double minX() {
        return min(config.getXAxisEntries(), 0);
    }

    protected double maxX() {
        return max(config.getXAxisEntries(), 1);
    }

    protected double minY() {
        return min(config.getYAxisEntries(), 0);
    }

    protected double maxY() {
        return max(config.getYAxisEntries(), 1);
    }

    protected double toScreenX(double x) {
        return margin.left + (x - minX()) / (maxX() - minX()) * plotWidth();
    }

    protected double toDataX(int sx) {
        return minX() + (sx - margin.left) * (maxX() - minX()) / plotWidth();
    }

    protected double toScreenY(double y) {
        return margin.top + (maxY() - y) / (maxY() - minY()) * plotHeight();
    }

    protected double toDataY(int sy) {
        return maxY() - (sy - margin.top) * (maxY() - minY()) / plotHeight();
    }

    private double plotWidth() {
        return Math.max(1, getWidth() - margin.left - margin.right);
    }

    private double plotHeight() {
        return Math.max(1, getHeight() - margin.top - margin.bottom);
    }

    private int pointAt(int x, int y) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            double dx = (toScreenX(points[i].x) - x) / Math.max(1, config.getPointWidth());
            double dy = (toScreenY(points[i].y) - y) / Math.max(1, config.getPointHeight());
            double d = dx * dx + dy * dy;
            if (d <= 1 && d < bestD) {
                best = i;
                bestD = d;
            }
        }
        return best;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Min of the axis entries; a single entry (the default [0]) gives the fallback range. */
    private static double min(int[] e, double dflt) {
        if (e == null || e.length < 2) {
            return dflt;
        }
        int m = e[0];
        for (int v : e) {
            m = Math.min(m, v);
        }
        return m;
    }

    private static double max(int[] e, double dflt) {
        if (e == null || e.length < 2) {
            return dflt;
        }
        int m = e[0];
        for (int v : e) {
            m = Math.max(m, v);
        }
        return m;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (isOpaque()) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        int left = margin.left, top = margin.top, right = getWidth() - margin.right, bottom = getHeight() - margin.bottom;
        g2.setFont(getFont().deriveFont((float) config.getGraphFontSize()));
        FontMetrics fm = g2.getFontMetrics();
        // grid lines and their labels at the axis entries
        for (int v : config.getXAxisEntries()) {
            int sx = (int) toScreenX(v);
            g2.setColor(config.getGridColor());
            g2.drawLine(sx, top, sx, bottom);
            g2.setColor(config.getFontColor());
            g2.drawString(String.valueOf(v), sx - fm.stringWidth(String.valueOf(v)) / 2, bottom + fm.getAscent() + 2);
        }
        for (int v : config.getYAxisEntries()) {
            int sy = (int) toScreenY(v);
            g2.setColor(config.getGridColor());
            g2.drawLine(left, sy, right, sy);
            g2.setColor(config.getFontColor());
            g2.drawString(String.valueOf(v), left - fm.stringWidth(String.valueOf(v)) - 4, sy + fm.getAscent() / 2);
        }
        g2.setColor(config.getAxisColor());
        g2.drawLine(left, top, left, bottom);
        g2.drawLine(left, bottom, right, bottom);
        g2.setColor(config.getFontColor());
        g2.drawString(config.getGraphTitle(), (getWidth() - fm.stringWidth(config.getGraphTitle())) / 2, fm.getAscent() + 4);
        g2.drawString(config.getXAxisLabel(), right - fm.stringWidth(config.getXAxisLabel()), getHeight() - 4);
        g2.drawString(config.getYAxisLabel(), 4, top - 6);
        // the line through the points, in index order
        g2.setColor(config.getLineColor());
        g2.setStroke(new BasicStroke(config.getLineThickness()));
        for (int i = 1; i < points.length; i++) {
            g2.drawLine((int) toScreenX(points[i - 1].x), (int) toScreenY(points[i - 1].y), (int) toScreenX(points[i].x),
                    (int) toScreenY(points[i].y));
        }
        g2.setFont(getFont().deriveFont(Font.BOLD, (float) config.getPointFontSize()));
        fm = g2.getFontMetrics();
        int w = config.getPointWidth(), h = config.getPointHeight();
        for (int i = 0; i < points.length; i++) {
            int sx = (int) toScreenX(points[i].x), sy = (int) toScreenY(points[i].y);
            g2.setColor(i == selected ? config.getPointColorsSelected()[i] : config.getPointColorsUnselected()[i]);
            g2.fillOval(sx - w / 2, sy - h / 2, w, h);
            g2.setColor(config.getFontColor());
            String name = config.getPointNames()[i];
            g2.drawString(name, sx - fm.stringWidth(name) / 2, sy - h / 2 - 2);
        }
        g2.dispose();
    }
}
