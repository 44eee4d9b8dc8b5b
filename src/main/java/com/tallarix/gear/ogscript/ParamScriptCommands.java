package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.ParamEditor;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.Widget;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.IDelayedCommitEditor;

import java.awt.Component;
import java.util.Collection;
import java.util.ConcurrentModificationException;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Script commands that act on elements the context finds by ID, mostly through the "DataView"
 * client property of Swing components.
 */
public class ParamScriptCommands extends AbstractParamScriptCommands<Component> {

    /**
     * Constructs a new <code>ParamScriptCommands</code> object.
     *
     * @param context a styled element context
     * @param paramSource A param source
     */
    public ParamScriptCommands(IStyledElementContext<Component> context, IParamSource<Component> paramSource) {
        this.context = context;
        this.paramSource = paramSource;
    }

    /**
     * Sets the base OID of a param view, widget, or dashlet.
     * This causes all the views within this item to only show views for the new base OID.
     *
     * @param containerID ID of the item, or null for all items in this context
     * @param baseOID the base OID to set
     * @return true if successful
     */
    public boolean setBaseOid(String containerID, String baseOID) {
        boolean retVal = false;
        // A null collection means nothing is bound to the ID, so the result is false.
        Collection<Object> ret = context.getElementsById(containerID);
        if (ret == null) {
            return retVal;
        }
        for (Object obj : ret) {
            // Widgets take the OID directly. Other components get it as the local "baseOID"
            // attribute of the context stored in their "populatedContext" client property.
            if (obj instanceof Widget) {
                ((Widget) obj).setBaseOid(baseOID);
                retVal = true;
            } else if (obj instanceof JComponent) {
                JComponent comp = (JComponent) obj;
                Object ctx = comp.getClientProperty("populatedContext");
                if (ctx instanceof IStyledElementContext<?>) {
                    ((IStyledElementContext<?>) ctx).putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "baseOID", baseOID, true);
                    // The result becomes true once at least one widget or context attribute has
                    // been set.
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Gets the ParamEditor currently being displayed by the '<code>JScrollPane</code>' of a'<code>ParamView</code>',
     * if available. This is a <code>JComponent</code> typically only bound to the contents of a
     * '<code>param</code>' element
     *
     * @param viewID ID of the item, or null for all items in this context
     * @return an Editor, or null if none was found
     */
    public IDelayedCommitEditor getDelayedParamEditor(String viewID) {
        Collection<Object> col = context.getElementsById(viewID);
        if (col == null) {
            return null;
        }
        for (Object obj : col) {
            // The "DataView" property is read from the viewport's view, not from the scroll pane
            // itself.
            if (obj instanceof JScrollPane) {
                obj = ((JScrollPane) obj).getViewport().getView();
            }
            if (obj instanceof JComponent) {
                Object pView = ((JComponent) obj).getClientProperty("DataView");
                if (pView instanceof ParamEditor) {
                    EntryField<?> ef = ((ParamEditor) pView).getEntryField();
                    if (ef instanceof IDelayedCommitEditor) {
                        // The first matching editor wins, even if several elements share the ID.
                        return (IDelayedCommitEditor) ef;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Updates a specific param view.
     *
     * @param viewID ID of the item, or null for all items in this context
     * @param oid an OID object
     * @param index the index of the param (only needed for array types)
     * @param newConstraint a new constraint, or null to not change the current constraint
     * @return true if successful
     */
    public boolean updateParamView(String viewID, Object oid, int index, Constraint newConstraint) {
        // A null viewID is rejected here rather than meaning all items. Negative indices are never
        // passed on.
        if (viewID == null || oid == null || index < 0) {
            return false;
        }
        // Get the param
        Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param == null) {
            return false;
        }
        // Now apply the params to anything bound to the viewID
        Collection<Object> col = context.getElementsById(viewID);
        // Starts true, so an ID with no bound elements counts as success. Any view that refuses
        // the param turns it false.
        boolean result = true;
        if (col != null) {
            for (Object obj : col) {
                if (obj instanceof JScrollPane) {
                    obj = ((JScrollPane) obj).getViewport().getView();
                }
                if (obj instanceof JComponent) {
                    Object pView = ((JComponent) obj).getClientProperty("DataView");
                    if (pView instanceof ParamView) {
                        if (!((ParamView) pView).setParam(param, index)) {
                            result = false;
                        }
                    }
                }
            }
        }
        // The constraint is replaced only when every setParam succeeded, and that result becomes
        // the overall result.
        if (result && newConstraint != null) {
            result = replaceViewConstraint(viewID, newConstraint);
        }
        return result;
    }

    /**
     * Gets the constraint of the first param view bound to the given ID.
     *
     * @param viewID ID of the item, or null for all items in this context
     * @return the view's constraint, or null if no param view was found
     */
    public Constraint getViewConstraint(String viewID) {
        if (viewID == null) {
            return null;
        }
        Collection<Object> col = context.getElementsById(viewID);
        if (col != null) {
            // Scroll panes are not unwrapped here, so only components that carry "DataView"
            // themselves are found.
            for (Object obj : col) {
                if (obj instanceof JComponent) {
                    Object pView = ((JComponent) obj).getClientProperty("DataView");
                    if (pView instanceof ParamView) {
                        return ((ParamView) pView).getConstraint();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces an absolute view constraint on a param view.
     * This does not replace param-specific constraints. It basically applies a new editor to
     * all named param views.
     *
     * @param viewID ID of the item, or null for all items in this context
     * @param newConstraint a new <code>Constraint</code>
     * @return true if successful
     * @see #getViewConstraint
     */
    public boolean replaceViewConstraint(String viewID, Constraint newConstraint) {
        if (viewID == null) {
            return false;
        }
        try {
            Collection<Object> col = context.getElementsById(viewID);
            int result = 0;
            if (col != null) {
                // Iterates over an array copy, so changes to the live collection during
                // replaceConstraint do not disturb the loop.
                for (Object obj : col.toArray()) {
                    if (obj instanceof JComponent) {
                        Object pView = ((JComponent) obj).getClientProperty("DataView");
                        if (pView instanceof ParamView) {
                            int tmpResult = ((ParamView) pView).replaceConstraint(((ParamView) pView).getConstraint(), newConstraint);
                            // The last nonzero code is kept. Any nonzero code makes the method
                            // return false.
                            if (tmpResult != 0) {
                                result = tmpResult;
                            }
                        }
                    }
                }
            }
            if (0 == result) {
                return true;
            }
        }
        catch (ConcurrentModificationException ex) {
            // Logged and then rethrown, so callers still see the failure.
            ex.printStackTrace();
            throw ex;
        }
        return false;
    }

    @Override
    protected void handleRunnable(Runnable r) {
        // Runnables are always queued onto the Swing event thread and never run synchronously.
        SwingUtilities.invokeLater(r);
    }

    @Override
    protected ParamScriptable<Component> createParamScriptable(IStyledElementContext<Component> context, Param<?> param, int index) {
        return new ParamScriptable<Component>(context, param, index);
    }

}
