/*
 * Wraps one Param and an element index so Rhino scripts can read, write and remove elements,
 * change its constraint and access, and register change listeners. Script values that are
 * Scriptable are unwrapped through JsonParserUtils before requestChange, so the Param receives
 * plain Java values. Listeners are anonymous subclasses of the ParamChangeHandlerInstaller
 * listeners that hand work to the Swing event thread and then call the script Function inside a
 * global Rhino Context. The param field is shared mutable state: setRawParam and the
 * addParamListener callback can both replace it, and every later call then acts on the new Param.
 */
package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.style.elementfactories.ContextParamOwner;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * An internal parameter wrapper used in the scripting engine.
 * 
 */
@SuppressWarnings("rawtypes")
public class ParamScriptable<T> {

    /**
     * Element index used by getValue, getValueAsString, setValue and remove, and the default
     * element watched by addParamListener.
     */
    private int index;

    /**
     * Not final, because setRawParam and the change listener in addParamListener both swap it.
     */
    private Param<?> param;

    /**
     * Supplies the local owner for linked copies, the scope for listener callbacks, and the
     * context given to listener constructors.
     */
    private IStyledElementContext context;

    public ParamScriptable(IStyledElementContext context, Param<?> param, int index) {
        super();
        this.context = context;
        this.param = param;
        this.index = index;
    }

    /**
     * Create a copy of the parameter the calling script has. The copy is linked to the original.
     */
    public ParamScriptable createLinkedCopy(Object newOid) throws OGLMLException, ParameterEncodingException {
        // The copy has the same type as the wrapped Param and is owned by the context's local
        // owner; the wrapper returned for it points at element 0, and a null copy yields null.
        ObjectID oidForCopy = OIDUtils.getFrom(newOid);
        ContextParamOwner ownerObj = ContextParamOwner.getLocalOwner(context);
        Param<?> p = param.createLinkedCopy(ownerObj, oidForCopy, param.getType(), true);
        if (p != null) {
            /*
             * Mark the copy as stateless.
             */
            p.putClientProperty("stateless", Boolean.TRUE);
            return new ParamScriptable(context, p, 0);
        }
        return null;
    }

    /**
     * Changes which parameter and index this instance points to.
     */
    public void setRawParam(Param<?> p, int index) {
        param = p;
        this.index = index;
    }

    public Param<?> getRawParam() {
        return param;
    }

    public boolean remove() {
        // Scalar params and arrays with exactly one element are never shrunk; both fall through to
        // the final false.
        if (param.isArrayParameter() && param.getElementCount() != 1) {
            if (param instanceof ParamString) {
                ParamString ps = (ParamString) param;
                String[] oldValue = (String[]) ps.getValue();
                // An index at or past the end is rejected; for example, length 3 with index 3
                // returns false.
                if (oldValue.length <= getIndex()) {
                    return false;
                }
                String[] newValue = ps.createResizedArray(oldValue, oldValue.length - 1);
                if (newValue != null) {
                    // The two loops copy around the removed slot; for old ["a","b","c"] and index
                    // 1, the first loop sets newValue[0]="a", the second moves old[2] to
                    // newValue[1], giving ["a","c"].
                    for (int i = 0; i < getIndex(); i++) {
                        newValue[i] = oldValue[i];
                    }
                    for (int i = getIndex() + 1; i < oldValue.length; i++) {
                        newValue[i - 1] = oldValue[i];//offset by -1
                    }
                }

                try {
                    ps.requestChange(newValue);
                    return true;
                } catch (ParameterEncodingException e) {
                    // An encoding failure is printed and reported as false rather than thrown to
                    // the script.
                    e.printStackTrace();
                    return false;
                }
            } else if (param instanceof ParamNumber) {
                // Same shrink-and-copy scheme as the string branch, applied to Number arrays.
                ParamNumber ps = (ParamNumber) param;
                Number[] oldValue = (Number[]) ps.getValue();
                if (oldValue.length <= getIndex()) {
                    return false;
                }
                Number[] newValue = ps.createResizedArray(oldValue, oldValue.length - 1);
                if (newValue != null) {
                    for (int i = 0; i < getIndex(); i++) {
                        newValue[i] = oldValue[i];
                    }
                    for (int i = getIndex() + 1; i < oldValue.length; i++) {
                        newValue[i - 1] = oldValue[i];//offset by -1
                    }
                }

                try {
                    ps.requestChange(newValue);
                    return true;
                } catch (ParameterEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (param instanceof ParamStruct) {
                try {
                    // Struct rows are bounds-checked against getElementCount rather than an array
                    // length.
                    if (param.getElementCount() <= getIndex()) {
                        return false;
                    }
                    // Only an Object[] result from toSimpleArray can be shrunk; for 4 rows and
                    // index 0, newValues holds rows 1 to 3 in order.
                    Object valuesObj = param.toSimpleArray(param.getValue());
                    if (valuesObj instanceof Object[]) {
                        Object[] values = (Object[]) valuesObj;
                        Object[] newValues = new Object[values.length - 1];
                        int count = 0;
                        for (int i = 0; i < values.length; i++) {
                            if (i == getIndex()) {
                                continue;
                            }
                            newValues[count] = values[i];
                            count++;
                        }
                        ((ParamStruct) param).requestChange(newValues);
                        return true;
                    } else {
                        return false;
                    }
                } catch (ParameterEncodingException e) {
                    // Unlike the string and number branches, the failure is not printed.
                    return false;
                }
            }
        }
        return false;
    }

    public Constraint getConstraint() {
        return param.getConstraint();
    }

    public String getName() {
        return param.getName();
    }

    /**
     * Swaps the Param's current constraint for the given one; true only when
     * Param.replaceConstraint returns 0, and false for a null constraint or null param.
     */
    public boolean replaceConstraint(Constraint constraint) {
        if (constraint == null) {
            return false;
        }
        if (param != null) {
            if (param.replaceConstraint(param.getConstraint(), constraint) == 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public Object getValue() throws ParameterEncodingException {
        // The raw Param cast lets toSimpleObject accept the value despite the wildcard type; the
        // read uses this wrapper's index.
        return ((Param) param).toSimpleObject(param.getValue(index));
    }

    public String getValueAsString() {
        return param.getValueAsString(index);
    }

    public ObjectID getOid() {
        return param.getOid();
    }

    public boolean deleteParam() {
        // The wrapper keeps its reference to the closed Param and reports true regardless of what
        // close does.
        param.close();
        return true;
    }

    public boolean isArrayParameter() {
        return param.isArrayParameter();
    }

    public int getIndex() {
        return index;
    }

    @SuppressWarnings("unchecked")
    public Object getValueAt(int index) throws ParameterEncodingException {
        // The argument index shadows the field, so the wrapper's own index is neither used nor
        // changed.
        return ((Param) param).toSimpleObject(param.getValue(index));
    }

    public String getValueAtAsString(int index) {
        return param.getValueAsString(index);
    }

    public void resetAllValues() throws ParameterEncodingException {
        if (param != null) {
            param.resetValue();
        }
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) throws ParameterEncodingException {
        // A Scriptable cannot be stored in a Param, so it is unwrapped to a plain value before
        // writing at this wrapper's index.
        if (value instanceof Scriptable) {
            value = JsonParserUtils.getDefault().unwrap(value);
        }
        ((Param) param).requestChange(value, index);
    }

    @SuppressWarnings("unchecked")
    public void setValueAt(int index, Object value) throws ParameterEncodingException {
        // Same unwrapping as setValue, but writes at the given index instead of the field.
        if (value instanceof Scriptable) {
            value = JsonParserUtils.getDefault().unwrap(value);
        }
        ((Param) param).requestChange(value, index);
    }

    public Scriptable getAsScriptable(Context cx, Scriptable scope) {
        // Uses the Context's WrapFactory with this class as the static type, so scripts see this
        // wrapper's public methods.
        return cx.getWrapFactory().wrapAsJavaObject(cx, scope, this, getClass());
    }

    public int getElementCount() {
        return param.getElementCount();
    }

    /**
     * Reads the "stream" client property of the parameter.
     * 
     * @return false only if the "stream" client property is set to false; defaults to true.
     */
    public boolean getStream() {
        // Boolean.FALSE.equals tolerates a missing or null property, which therefore reads as
        // true.
        return !Boolean.FALSE.equals(param.getClientProperty("stream"));
    }

    public void setStream(Boolean stream) {
        // Storing null here makes getStream report true again.
        param.putClientProperty("stream", stream);
    }

    public void removeParamListener(ParamChangeHandlerInstaller.CombinedParamListener listener) {
        if (listener != null) {
            // A null listener is ignored; otherwise closing it is what stops further callbacks.
            listener.close();
        }
    }

    /**
     * Registers a script function that is called when the parameter changes.
     * 
     * @param thisObj The object which will be the 'this' object for the listener call.
     */
    public ParamChangeHandlerInstaller.CombinedParamListener addParamListener(Scriptable thisObj, Function listener) {
        // Passing false means only this wrapper's index is watched.
        return addParamListener(thisObj, listener, false);
    }

    public ParamChangeHandlerInstaller.CombinedParamListener addParamListener(Function listener) {
        // Without an explicit this object, the listener's parent scope is used as 'this'.
        return addParamListener(listener, false);
    }

    public ParamChangeHandlerInstaller.CombinedParamListener addParamListener(Function listener, boolean allElements) {
        return addParamListener(null, listener, allElements);
    }

    public int getAccess() {
        return param.getAccess();
    }

    public void setAccess(int access) {
        param.setAccess(access);
    }

    /**
     * A listener that can take a 'this' object to be used by the listener function, and can listen
     * to whole-array changes as well.
     * 
     * @param tObj The 'this' object for the listener call; the listener's parent scope is used if
     * null.
     * @param allElements Set to true if the value of any element of a parameter needs to notify the
     * listener
     */
    public ParamChangeHandlerInstaller.CombinedParamListener addParamListener(final Scriptable tObj,
            final Function listener, boolean allElements) {

        // Resolved once at registration, so every callback from this listener uses the same
        // 'this'.
        final Scriptable thisObj = (tObj == null ? listener.getParentScope() : tObj);

        // A null index means every element is watched; otherwise the current index is captured
        // now, and a later setRawParam does not change it.
        return new ParamChangeHandlerInstaller.CombinedParamListener(context,
                allElements ? null : Integer.valueOf(index), param) {

            // Created on the first callback and reused for every later one.
            private Scriptable scope;

            public void paramChanged(Param<?> p) {
                // Whole-parameter notifications are forwarded with a null changed index.
                paramChanged(p, null, false);
            }

            public void paramChanged(Param<?> param, int index) {
                // Forwarded only when all elements are watched or the element matches; watching
                // index 2, a change at 3 is dropped.
                if (getIndex() == null || getIndex().intValue() == index) {
                    paramChanged(param, Integer.valueOf(index), false);
                }
            }

            @Override
            public void paramChanged(final Param<?> p, final Integer changedIndex, final boolean force) {
                // For a different Param instance with the same OID, the wrapper adopts it; for a
                // different OID, the change is ignored only when one element is watched, while
                // all-element listeners still fire.
                if (p != ParamScriptable.this.param) {
                    if (p.getOid().equals(ParamScriptable.this.getOid())) {
                        ParamScriptable.this.param = p; //auto-promote the new Param as our new object
                    } else if (getIndex() != null) {
                        return; // this listener is set to watch one item., which hasn't changed
                    }
                }

                // The callback is always deferred with invokeLater, even when already on the event
                // thread, so the script runs after the current event finishes.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        doCallback(p, changedIndex, force);
                    }
                });
            }

            public void doCallback(final Param<?> p, final Integer changedIndex, final boolean force) {
                // ContextFactory.call enters a Rhino Context on the current thread for the
                // duration of the script call.
                ContextFactory.getGlobal().call(new ContextAction() {
                    public Object run(Context cx) {
                        if (scope == null) {
                            // When thisObj is null, a SimpleSubScope over the wrapper's context
                            // serves as the scope.
                            if (thisObj == null) {
                                scope = new SimpleSubScope(ParamScriptable.this.context);
                            } else {
                                scope = thisObj;
                            }
                        }

                        // The script receives this wrapper and the changed index, which is null
                        // for whole-parameter changes.
                        return listener.call(cx, scope, thisObj, new Object[] {ParamScriptable.this, changedIndex});
                    }
                });
            }

        };
    }

    /**
     * Add a listener Function that is called when a sub-param changes in a struct
     * 
     * @param tObj The 'this' object to apply to the Function.call() 'thisObj' argument.
     */
    public ParamChangeHandlerInstaller.StructParamListener addSubParamListener(Scriptable tObj, Function listener) {
        // A null row index makes the listener fire for changes in any row.
        return addSubParamListener(tObj, listener, null);
    }

    public ParamChangeHandlerInstaller.StructParamListener addSubParamListener(final Object tObj,
            final Function listener, Integer rowIndex) {
        // Only struct parameters have sub-params, so other params get no listener and null is
        // returned.
        if (!(param instanceof ParamStruct)) {
            return null;
        } else {
            // The this object may be a plain Java object; it is wrapped for scripting on the first
            // callback.
            final Object thisObj = (tObj == null ? listener.getParentScope() : tObj);
            return new ParamChangeHandlerInstaller.StructParamListener(context, (ParamStruct) param, rowIndex) {

                private Scriptable scope;

                private Scriptable myThis;

                {
                    // Runs in the instance initializer, so a Scriptable this object is set before
                    // any callback arrives.
                    myThis = thisObj instanceof Scriptable ? (Scriptable) thisObj : null;
                }

                public void subParamChanged(final ISubParam subParam, final int rowIndex, final String subOid,
                        final Param<?> changedParam, final int index) {

                    // A negative index marks a whole-array update; unless single notification is
                    // set, it is fanned out per element, so 3 elements give calls with 0, 1 and 2
                    // and no call for the negative index.
                    if (index < 0 && !isSingleNotification()) {
                        /*
                         * Call this method for each element, if we are getting whole array updates
                         * for convenience.
                         */
                        for (int i = 0; i < changedParam.getElementCount(); i++) {
                            subParamChanged(subParam, rowIndex, subOid, changedParam, i);
                        }
                        return; // don't do below callback
                    }

                    /*
                     * Don't continue the update if the row doesn't match the index we are watching
                     * (if we are watching a specific row)
                     */
                    if (getIndex() != null && getIndex().intValue() != rowIndex) {
                        return;
                    }

                    // Off the event thread, the same call is re-posted and runs again from the top
                    // there; on the event thread it runs at once, unlike addParamListener, which
                    // always defers.
                    if (!SwingUtilities.isEventDispatchThread()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                subParamChanged(subParam, rowIndex, subOid, changedParam, index);
                            }
                        });
                    } else {
                        ContextFactory.getGlobal().call(new ContextAction() {
                            public Object run(Context cx) {
                                // Wrapping happens once; after this, myThis is non-null and later
                                // callbacks reuse it.
                                if (myThis == null && !(thisObj instanceof Scriptable)) {
                                    /*
                                     * Wrap a non-scriptable 'this' object so that it can be used
                                     * directly from the script.
                                     */
                                    myThis = cx.getWrapFactory().wrapAsJavaObject(cx,
                                            new SimpleSubScope(ParamScriptable.this.context), thisObj,
                                            thisObj.getClass());
                                }

                                if (scope == null) {
                                    // Falls back to a SimpleSubScope when there is no usable
                                    // 'this'.
                                    if (myThis == null) {
                                        scope = new SimpleSubScope(ParamScriptable.this.context);
                                    } else {
                                        scope = myThis;
                                    }
                                }
                                // Arguments are this wrapper, the row, the sub OID, a wrapper
                                // around the changed param (index clamped to 0 when negative in
                                // single-notification mode) and the raw index.
                                return listener.call(cx, scope, myThis, new Object[] {ParamScriptable.this, rowIndex,
                                        subOid,
                                        new ParamScriptable(ParamScriptable.this.context, changedParam,
                                                index >= 0 ? index : 0),
                                        Integer.valueOf(index)});
                            }
                        });
                    }
                }
            };
        }
    }

    @Override
    public String toString() {
        // Builds "name (oid) [index]"; for example, name Gain with index 2 gives "Gain (oid) [2]",
        // and a null name omits the name and its space.
        StringBuffer sb = new StringBuffer();
        if (getName() != null) {
            sb.append(getName()).append(' ');
        }
        sb.append("(");
        sb.append(getOid());
        sb.append(")");

        // Index 0 is not printed, so element 0 and a scalar parameter look the same.
        if (getIndex() > 0) {
            sb.append(" [");
            sb.append(getIndex());
            sb.append(']');
        }
        return sb.toString();
    }
}
