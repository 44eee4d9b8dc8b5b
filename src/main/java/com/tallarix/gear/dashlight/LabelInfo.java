/*
 * Holds a mutable label string and broadcasts each change through PropertyChangeSupport. close
 * detaches every listener so a closed view's label no longer calls back into them.
 */
package com.tallarix.gear.dashlight;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Label text of a view; changes are reported to "LabelText" property listeners.
 */
public class LabelInfo {
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String text;

    public LabelInfo() {
    }

    public LabelInfo(String text) {
        this.text = text;
    }

    public String getLabelText() {
        return text;
    }

    public void setLabelText(String text) {
        String old = this.text;
        this.text = text;
        // No event fires when the old and new text are equal and non-null.
        support.firePropertyChange("LabelText", old, text);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }

    /** Drops all label listeners. */
    public void close() {
        // Loops over the returned array rather than the live listener list, so removing listeners
        // inside the loop is allowed.
        for (PropertyChangeListener l : support.getPropertyChangeListeners()) {
            support.removePropertyChangeListener(l);
        }
    }
}
