package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.ogscript.ParamScriptable;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.IConstraintChangeListener;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.util.IParamListenerOwner;
import com.tallarix.gear.param.util.ParamListenerManager;
import com.tallarix.gear.uitools.EntryField;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Abstract view that binds one element of a Param to a Swing control. It relays value and
 * structure changes to listeners registered on the view, and it must be closed to detach from the
 * param.
 */
public abstract class ParamView extends AbstractDataView implements ArrayParamListener, ParamStructureListener,
                                                            IMustBeClosed, IRevealListener, IConstraintChangeListener,
                                                            IReloadableContainer, IParamListenerOwner {

    private Param<?> param;
    private boolean remote = false;
    private int index;
    private LabelInfo label;
    private IRevealListener revealListener = null;
    private ConstraintMonitor constraintMonitor = null;
    private ParamListenerManager listenerManager;
    private ParamScriptable thisObj;
    private boolean isClosed = false;
    private Map<String, String> configOverrides = null;

    /**
     * This constructor creates a param view object.
     *
     * @param context the execution context of this param view.
     * @param dvOwner the tool that manages this view.
     *
     * @see IParamViewManager
     *
     * @param param the param represented by this view.
     * @param index the index of the param this view represents.
     * @param configOverrides the property overrides.
     * @throws ParamViewException throws an exception when parameter is invalid.
     */
    protected ParamView(IStyledElementContext context,
                        IParamViewManager dvOwner,
                        Param<?> param,
                        int index,
                        Map<String, String> configOverrides)
    throws ParamViewException {

        super(context, dvOwner);

        if (param == null) {
            throw new ParamViewException("Parameter cannot be found");
        }

        // Only the upper bound is checked here. For a param with 4 elements, index 3 passes and
        // index 4 throws.
        if (index > (param.getElementCount() - 1)) {
            throw new ParamViewException("Invalid parameter index: " + index);
        }

        this.configOverrides = configOverrides;

        // This must exist before setParam, because setParam can fire events through it. Events are
        // dispatched on the param owner's update notification thread.
        listenerManager = new ParamListenerManager(param.getParamOwner().getUpdateNotificationThread());

        // On this first call this.param is still null, so setParam registers the listeners and
        // creates the label. It does not call notifyParamSet, so nothing is displayed yet.
        setParam(param, index);

        initComplete();
    }

    /**
     * This method can be used to copy specific config properties that can be overriden.
     *
     * @param configKeys the array of keys whose config property values should be copied.
     * @return a map with keys and property values specified, or null if none were found.
     */
    protected Map<String, String> copyConfigProperties(String[] configKeys) {

        // Returns null rather than an empty map when no key has a value. Null keys are skipped.
        Map<String, String> retMap = null;
        if (configKeys != null) {
            for (String key : configKeys) {
                if (key != null) {
                    String value = getConfigProperty(key);
                    if (value != null) {
                        if (retMap == null) {
                            retMap = new HashMap<String, String>();
                        }
                        retMap.put(key, value);
                    }
                }
            }
        }

        return retMap;
    }

    /**
     * This method collects existing config property overrides and the corresponding
     * existing values for a specified set of keys
     *
     * @param props list of parameter keys to override
     * @return a map of existing keys and overridden values.
     */
    protected Map<String, String> collectConfigProperties(String[] props) {

        // Unlike copyConfigProperties, this always returns a map, which is empty when nothing is
        // found.
        Map<String, String> propMap = new HashMap<String, String>();
        if (props != null) {
            for (String prop : props) {
                String value = getConfigProperty(prop);
                if (value != null) {
                    propMap.put(prop, value);
                }
            }
        }

        return propMap;
    }

    /**
     * This method will get a particular property that may have been overridden on the
     * parameter view or from the parameter, Design-time property override retrieval.
     *
     * @param key the key of the property.
     * @return the value for the property, or null.
     */
    protected String getConfigProperty(String key) {

        // The view's overrides win over the param's own property. The result is always passed
        // through the string fixer for this context.
        if (key == null) {
            return null;
        }

        Param<?> p = getParam();
        if (p == null) {
            return null;
        }

        String retVal = null;
        if (configOverrides != null) {
            retVal = configOverrides.get(key);
        }

        // Falls back to the param when the key is absent from the overrides or maps to null.
        if (retVal == null) {
            retVal = p.getConfigProperty(key);
        }

        return StringFixerRegistry.getSingleton().fixID(retVal, getContext());
    }

    /**
     * This method starts monitoring the given constraint when it differs from the constraint on the
     * param. A monitor on a different constraint is closed first.
     *
     * @param c the constraint that is to be monitored.
     */
    protected synchronized void monitorConstraint(Constraint c) {
        // At most one monitor is kept. Asking again for the same constraint instance does nothing,
        // and a different instance closes the current monitor first.
        if (constraintMonitor != null) {
            if (constraintMonitor.getConstraint() != c) {
                constraintMonitor.close();
            } else if (constraintMonitor.getConstraint() == c) {
                return;
            }
        }
        // A null constraint, or the param's own constraint, gets no monitor.
        if (c != getParam().getConstraint() && c != null) {
            constraintMonitor = new ConstraintMonitor(c, getParam(), this);
        }
    }

    /**
     * This method will close out this param view, free its resources and unregisters it from the param
     * to stop events and changes to be dispatched.
     */
    @Override
    public void close() {
        // Set first so that a rebuild requested during teardown is aborted by rebuild().
        isClosed = true;
        super.close();
        if (constraintMonitor != null) {
            constraintMonitor.close();
        }
        // Listeners of this view are dropped before the view detaches from the param.
        listenerManager.removeAllParamListeners();
        param.removeParamStructureListener(this);
        param.removeParamListener(this);

        if (label != null) {
            label.close();
        }

        JComponent control = getControl();
        if (control instanceof IMustBeClosed) {
            ((IMustBeClosed) control).close();
        }
    }

    /**
     * This method redisplays the current value of the param; the given value is ignored.
     *
     * @param value the parameter value.
     */
    public void setParamValue(String value) {
        displayParamValue(getParam());
    }

    /**
     * This method will install client properties to be made accessible by the controls.
     *
     *  @param comps the array of components to install client properties in.
     *  @param field the field to be edited.
     */
    @Override
    protected void installClientProperties(JComponent[] comps, EntryField<?> field) {
        if (comps != null) {
            // One scripting object is shared by all the given components under the "thisObj" key.
            // setParam retargets it later through setRawParam.
            thisObj = new ParamScriptable(getContext(), getParam(), getIndex());
            for (JComponent comp : comps) {
                comp.putClientProperty("thisObj", thisObj);
            }
        }
        super.installClientProperties(comps, field);
    }

    /**
     * This method will return true if the value set on the param was remotely set or false if it was not.
     *
     * @return true if the param has been remotely set.
     */
    public boolean isRemoteChange() {
        return remote;
    }

    /**
     * This is an abstract method which ParamViews must implement. This will get the value of a param and set
     * a GUI field to reflect the value.
     *
     * @param param the parameter to be displayed.
     */
    protected abstract void displayParamValue(Param<?> param);

    /**
     * This method will receive notification if the parameter changes any value.
     *
     * @param param the param that changed.
     */
    public void paramChanged(Param<?> param) {
        // The flag is true only while displayParamValue runs, so that isRemoteChange lets
        // subclasses tell a pushed update from a user edit.
        remote = true;
        displayParamValue(param);
        remote = false;

        // Index -1 tells listeners that all elements may have changed.
        listenerManager.fireParamValueChange(param, -1);
    }

    /**
     * This method will receive notification if the parameter changes a specific indexed value.
     *
     * @param param the param that changed.
     * @param index the array index of the element that changed. May be -1 when all elements have changed or
     *        if the parameter is not an array.
     */
    public void paramChanged(Param<?> param, int index) {
        // only update when the changed element is shown by this view, or all elements changed
        if (index == -1 || index == getIndex() || isMultiElementView()) {
        remote = true;
        displayParamValue(param);
        remote = false;
        listenerManager.fireParamValueChange(param, index);
        }
    }

    protected boolean notifyStructureChange(Param<?> param, String propertyName, Object oldValue, Object newValue) {
        return listenerManager.fireParamStructureChanged(param, propertyName, oldValue, newValue);
    }

    /**
     * This method will receive notification if the param structure has changed. It checks for
     * write access, descriptor and choice changes.
     *
     * @param param the param that changed.
     * @param propertyName the name of the property that changed.
     * @param oldValue the old value of the property that changed.
     * @param newValue the new value of the property that changed.
     * @return true if the change was handled successfully.
     */
    public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue) {

        Param<?> myParam = getParam();
        if (myParam == null) {
            return true;
        }

        boolean success = true;
        // Local handling applies only to this view's own param, matched by OID. Every change is
        // still forwarded to the view's listeners below.
        if (param.getOid().equals(myParam.getOid())) {

            // force rights update
            if ("WriteAccess".equals(propertyName)) {
                // setEditable touches Swing, so it runs on the event dispatch thread. It runs
                // immediately if already there, otherwise later.
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        Param<?> param = getParam();
                        if (param != null) {
                            setEditable(((IParamViewManager) getOwner()).isParamViewEditable(getContext(), param));
                        }
                    }
                };

                if (!SwingUtilities.isEventDispatchThread()) {
                    SwingUtilities.invokeLater(run);
                } else {
                    run.run();
                }
            } else if ("Descriptor".equals(propertyName)) {
                // When a constraint is replaced by a constraint, replaceConstraint handles it. Any
                // other descriptor change rebuilds the whole view.
                if (oldValue instanceof Constraint && newValue instanceof Constraint) {
                    success = replaceConstraint((Constraint) oldValue, (Constraint) newValue) == 0;
                } else {
                    // have the context rebuild it self
                    getContext().rebuild(this, new RebuildEvent(this));
                }
            } else if ("Choices".equals(propertyName)) {
                // Choice changes are expected to carry Constraint values on both sides.
                success = replaceConstraint((Constraint) oldValue, (Constraint) newValue) == 0;
            }
        }

        // Listeners are notified even when local handling failed. The result is true only if both
        // the listeners and the local handling succeeded.
        if (notifyStructureChange(param, propertyName, oldValue, newValue)) {
            if (success) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method will set the param to be associated with a specified index.
     *
     * @param param the parameter to set.
     * @param index the index of the parameter to which the view is associated.
     */
    public boolean setParam(Param<?> param, int index) {
        // A null param, or an index at or past the element count, leaves the view unchanged and
        // returns false.
        if (param == null || param.getElementCount() <= index) {
            return false;
        }

        // For a new param, the listeners move from the old param to the new one before anything
        // else is updated.
        if (param != null && param != this.param) {
            this.index = index;
            final Param<?> oldParam;
            if ((oldParam = this.param) != null) {
                oldParam.removeParamStructureListener(this);
                oldParam.removeParamListener(this);
            }

            this.param = param;
            param.addParamListener(this);
            param.addParamStructureListener(this);

            // re-evaluate the constraint
            if (constraintMonitor != null) {
                monitorConstraint(constraintMonitor.getConstraint());
            }

            // The label is created once and only its text is changed on later calls.
            if (label == null) {
                label = new LabelInfo(param.getName());
            } else {
                label.setLabelText(param.getName());
            }

            if (thisObj != null) {
                thisObj.setRawParam(param, index);
            }

            // Skipped on the call from the constructor. Later, the value is redisplayed first,
            // then the constraints are compared. A false return here comes after the param has
            // already been swapped.
            if (oldParam != null) {
                notifyParamSet();

                if (replaceConstraint(oldParam.getConstraint(), param.getConstraint()) != 0) {
                    return false;
                }
            }

        } else if (index != getIndex()) {
            // Same param but a different element: only the index and the scripting object change,
            // then the value is redisplayed.
            this.index = index;

            if (thisObj != null) {
                thisObj.setRawParam(param, index);
            }

            notifyParamSet();
        }

        return true;
    }

    /**
     * Going through paramChanged marks the redisplay as remote and notifies listeners with index
     * -1.
     */
    protected void notifyParamSet() {
        paramChanged(getParam());
    }

    public abstract Constraint getConstraint();

    /**
     * This method will return the parameter being displayed by this dataview.
     *
     * @return the parameter being displayed.
     */
    public Param<?> getParam() {
        return param;
    }

    /**
     * This retrieves the text to label the control associated with this dataview.
     *
     * @return the label.
     */
    @Override
    public LabelInfo getLabelText() {
        return label;
    }

    /**
     * This method will retrieve the oid of the parameter associated with this view.
     *
     * @return the object ID of the parameter.
     */
    public ObjectID getParamOid() {
        return param.getOid();
    }

    /**
     * This method will return the type of control which is used to display the value of the parameter.
     *
     * @return the parameter type such as a slider or a text entry.
     */
    public abstract int getWidgetHint();

    /**
     * This method will return true if the param view corresponds to more than one index in a parameter.
     * The default implementation assumes the param view is associated with a single element.
     *
     * @return true if the parameter is is manages more than one index of a param.
     */
    public boolean isMultiElementView() {
        return false;
    }

    /**
     * This method will retrieve the index of the parameter which the view manages.
     *
     * @return the parameter index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * This method will return the state of the parameter and if its nature of edits should be locked.
     *
     * @return true if its locked.
     */
    public boolean isRightsLocked() {
        // Without an owner the view is never locked.
        return getOwner() == null ? false : ((IParamViewManager) getOwner()).isRightsLocked(getContext(), getParam());
    }

    /**
     * This method will receive state changes for controls and evaluate if the change was on this control and
     * pass the change to the parameter widget in the manager.
     *
     * @param executionContext the runner context.
     * @param id the ID of the control that changed state.
     * @param state the reported state.
     * @param passFocus true if the event is a focus event.
     */
    @Override
    public void revealStateChange(IStyledElementContext executionContext, String id, int state, boolean passFocus) {
        IRevealListener listener = getRevealListener();
        if (listener == null) {
            return;
        }

        String myID = getID();
        if (myID == null) {
            return;
        }

        // Forwarded only for this view's own ID, which is then lowercased and checked against the
        // params[<oid>][<index>] prefix.
        if (!myID.equals(id)) {
            return;
        }

        id = id.toLowerCase();

        Param<?> p = getParam();
        if (p != null) {
            String prefix = "params[" + p.getOid().toString() + "][" + getIndex() + "]";
            if (!id.startsWith(prefix)) {
                return;
            }

            listener.revealStateChange(executionContext, id, state, passFocus);
        }
    }

    protected IRevealListener getRevealListener() {
        return revealListener;
    }

    protected void setRevealListener(IRevealListener revealListener) {
        this.revealListener = revealListener;
    }

    /**
     * This method will return the ID of the control associated with the dataview.
     *
     * @return the ID path of the control associated with the dataview.
     */
    @Override
    public String getID() {
        Param<?> p = getParam();
        // For element 2 this gives "params[<oid>][2]". It is null while no param is set.
        return p != null ? "params[" + p.getOid().toString() + "][" + getIndex() + "]" : null;
    }

    /**
     * This method has the context rebuild this view when the constraint of the view is replaced by a
     * different one.
     *
     * @param oldConstraint the old contraint that is being replaced.
     * @param newConstraint the new constraint that is to be set.
     * @return 0
     */
    public int replaceConstraint(final Constraint oldConstraint, final Constraint newConstraint) {
        // Ignore changes to a constraint other than the one used by this view
        if (oldConstraint != null && !oldConstraint.equals(getConstraint())) {
            return 0;
        }

        // Nothing to do when both constraints are null or the old equals the new. Any other case,
        // including null to non-null, rebuilds the view. The result is always 0.
        boolean bothNull = oldConstraint == null && newConstraint == null;
        boolean consIsSame =  oldConstraint != null && oldConstraint.equals(newConstraint);
        if ((bothNull || consIsSame)) {
            return 0;
        }

        // have the context rebuild it self
        getContext().rebuild(this, new RebuildEvent(this));

        return 0;
    }

    /**
     * This method will return true if the data view is closed or false if it is open.
     *
     * @return true if the dataview is closed.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * This is an implementation of the rebuild method. If the dataview is closed, this will not proceed.
     *
     * @param evt the rebuild event to process.
     * @return true if the rebuild was aborted.
     */
    public boolean rebuild(RebuildEvent evt) {
        // Returning true aborts the rebuild once the view is closed. Otherwise the rebuild goes
        // ahead.
        if (isClosed()) {
            return true;
        }

        return false;
    }

    /**
     * This registers a parameter listeners with the view.
     *
     * @param listener the parameter listener to be added.
     */
    public void addParamListener(ParamListener listener) {
        // These listeners are notified by this view from paramChanged and paramStructureChanged,
        // not by the param directly. close removes them all.
        listenerManager.addParamListener(listener);
    }

    /**
     * This removes a parameter listener
     *
     * @param listener the parameter listener to be removed.
     */
    public void removeParamListener(ParamListener listener) {
        listenerManager.removeParamListener(listener);
    }

    /**
     * This adds a stucture change listener
     *
     * @param listener the structure change listener to be added.
     */
    public void addParamStructureListener(ParamStructureListener listener) {
        listenerManager.addParamStructureListener(listener);
    }

    /**
     * This removes a stucture change listener
     *
     * @param listener the structure change listener to be removed.
     */
    public void removeParamStructureListener(ParamStructureListener listener) {
        listenerManager.removeParamStructureListener(listener);
    }

    /**
     * This retrieves the parent container of this view, by retrieving the parent of
     * the control
     *
     * @return the parent container.
     */
    public Object getParentObject() {
        // Null when there is no control. The parent is null until the control has been added to a
        // container.
        JComponent comp = getControl();
        if (comp != null) {
            return comp.getParent();
        }

        return null;
    }
}
