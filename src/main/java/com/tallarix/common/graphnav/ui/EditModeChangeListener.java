package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Component;
import java.beans.PropertyChangeListener;

/**
 * Listener for edit-mode changes of a context tree. The mode is the context attribute EDIT_MODE
 * (a Boolean) of the page's root context; initialize() starts listening there, close() stops.
 */
public abstract class EditModeChangeListener implements PropertyChangeListener, IMustBeClosed {
    public static final String EDIT_MODE = "com.tallarix.graphnav.EditMode";

    private final IStyledElementContext<Component> context;
    private boolean attached;

    protected EditModeChangeListener(IStyledElementContext<Component> context) {
        this.context = context;
    }

    /** Starts forwarding edit-mode changes of the context to propertyChange. */
    public void initialize() {
        if ((context == null) || attached)
            return;
        attached = true;
        context.addPropertyChangeListener(EDIT_MODE, this);
    }

    public void close() {
        if (attached)
            context.removePropertyChangeListener(EDIT_MODE, this);
        attached = false;
    }

    /** Switches edit mode of the tree under root and notifies its listeners. */
    public static void setEditMode(IStyledElementContext<?> root, boolean editMode) {
        root.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, EDIT_MODE, editMode, true);
    }
}
