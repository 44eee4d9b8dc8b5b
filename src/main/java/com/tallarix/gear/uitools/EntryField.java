package com.tallarix.gear.uitools;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * Base of every entry field: holds a value of type T, the Swing controls that show it, an editable
 * flag and the change listeners told about user edits.
 */
public abstract class EntryField<T> {
    private T value;
    private boolean editable;
    /** True while updateControls runs, so widget events caused by it are not taken as user edits. */
    protected boolean updating;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    public EntryField() {
    }

    /** The component laid out for this field. */
    public abstract JComponent getControl();

    /** The component that takes the user's input, or null when the field has none. */
    public abstract JComponent getEditingControl();

    /** Shows the current value in the controls. */
    public abstract void updateControls();

    /** The current value as the text sent to a device. */
    public abstract String getSetting();

    /** Applies any pending user input; fields that apply edits at once do nothing. */
    public void commitEdit() {
    }

    public T getValue() {
        return value;
    }

    /** Shows a value from outside without telling the listeners. */
    public void setValue(T value) {
        setValue(value, false, false);
    }

    /** Stores the value, telling the listeners when notify is true (user edits). */
    public void setValue(T value, boolean notify) {
        setValue(value, false, notify);
    }

    /**
     * Stores the value. The controls are refreshed when it changed or force is set; listeners are
     * told when notify is set.
     */
    public void setValue(T value, boolean force, boolean notify) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // device updates arrive on the device's update thread; the controls change on the UI thread
            SwingUtilities.invokeLater(() -> setValue(value, force, notify));
            return;
        }
        boolean changed = !Objects.equals(this.value, value);
        this.value = value;
        if (changed || force) {
            boolean was = updating;
            updating = true;
            try {
                updateControls();
            } finally {
                updating = was;
            }
        }
        if (notify) {
            notifyListeners();
        }
    }

    /** Takes a value edited in a widget; ignored while the widget is being refreshed. */
    protected void userChanged(T value) {
        if (!updating && editable) {
            setValue(value, false, true);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        setAppropriateBorder();
    }

    /** Gives the editing control the border that matches the editable state. */
    protected void setAppropriateBorder() {
        setAppropriateBorder(getEditingControl());
    }

    /** Text components get the text field border when editable and a plain empty one otherwise. */
    protected void setAppropriateBorder(JComponent c) {
        if (c instanceof JTextComponent) {
            c.setBorder(editable ? UIManager.getBorder("TextField.border") : BorderFactory.createEmptyBorder(2, 3, 2, 3));
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    /** Fires a ChangeEvent to every listener. */
    protected void notifyListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }
}
