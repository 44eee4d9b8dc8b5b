package com.tallarix.swingbean;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;

/**
 * A two-axis control whose value (x, y) lies in [xMin..xMax] x [yMin..yMax]. It fires a ChangeEvent
 * when the value changes and the bound property "valueAdjusting" while the user drags. Painting and
 * input belong to the UI delegate (see JoyStickUIFactory).
 */
public class JoyStick extends JComponent {
    private static final long serialVersionUID = 1L;
    private int xMin, xMax, yMin, yMax, x, y;
    private boolean valueAdjusting;

    public JoyStick(int xMin, int xMax, int yMin, int yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        setValue((xMin + xMax) / 2, (yMin + yMax) / 2);
    }

    /** Sets the value, clamped to the range, and fires a ChangeEvent when it changed. */
    public void setValue(int nx, int ny) {
        nx = Math.max(Math.min(xMin, xMax), Math.min(Math.max(xMin, xMax), nx));
        ny = Math.max(Math.min(yMin, yMax), Math.min(Math.max(yMin, yMax), ny));
        if (nx != x || ny != y) {
            x = nx;
            y = ny;
            repaint();
            ChangeEvent e = new ChangeEvent(this);
            for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
                l.stateChanged(e);
            }
        }
    }

    public int getxValue() {
        return x;
    }

    public int getyValue() {
        return y;
    }

    public int getxMin() {
        return xMin;
    }

    public int getxMax() {
        return xMax;
    }

    public int getyMin() {
        return yMin;
    }

    public int getyMax() {
        return yMax;
    }

    public void setxMin(int v) {
        xMin = v;
        repaint();
    }

    public void setxMax(int v) {
        xMax = v;
        repaint();
    }

    public void setyMin(int v) {
        yMin = v;
        repaint();
    }

    public void setyMax(int v) {
        yMax = v;
        repaint();
    }

    public boolean isValueAdjusting() {
        return valueAdjusting;
    }

    public void setValueAdjusting(boolean b) {
        boolean old = valueAdjusting;
        valueAdjusting = b;
        firePropertyChange("valueAdjusting", old, b);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    @Override
    public void setUI(ComponentUI ui) {
        super.setUI(ui);
    }
}
