package com.tallarix.gear.param;

import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.util.ParamListenerManager;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One device parameter: an array of element values of type T with a constraint, widget hint,
 * access level, config and client properties, and listeners. Values are applied locally by
 * setValue; requestChange asks the owner for a change.
 */
public abstract class Param<T> implements Cloneable {
    /** Why a value was applied. */
    public enum UpdateType {
        SetResponse, UI, Report, Init
    }

    /** Data type codes; an array param adds {@link #TYPE_ARRAY} to its element type. */
    public static final int TYPE_STRING = 1, TYPE_INT16 = 2, TYPE_INT32 = 4, TYPE_INT64 = 5, TYPE_FLOAT32 = 6,
        TYPE_STRUCT = 7, TYPE_ARRAY = 10;

    private ParamOwner owner;
    private ObjectID oid;
    private final String name;
    private int type;
    private volatile T[] value;
    private T[] initialValue;
    private volatile Constraint constraint;
    private volatile int widgetHint;
    private volatile int access = 1;
    private volatile boolean rightsLocked;
    private Map<String, String> configProperties = new ConcurrentHashMap<String, String>();
    private Map<String, Object> clientProperties = new ConcurrentHashMap<String, Object>();
    private Set<UpdateType> alwaysNotify = ConcurrentHashMap.newKeySet();
    private ParamListenerManager listeners;
    private BasicParamInfo basicInfo;
    private Param<T> base;
    private ArrayParamListener baseLink;

    /**
     * @param type data type code (TYPE_ constants).
     * @param value the initial element values; resetValue goes back to them.
     */
    protected Param(ParamOwner owner, ObjectID oid, String name, int type, T[] value, Constraint constraint) {
        this.owner = owner;
        this.oid = oid;
        this.name = name;
        this.type = type;
        this.value = value.clone();
        this.initialValue = value.clone();
        this.constraint = constraint;
        this.listeners = new ParamListenerManager(owner);
    }

    /** Converts one element value to T. */
    protected abstract T convert(Object element) throws ParameterEncodingException;

    public ObjectID getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getElementCount() {
        return value.length;
    }

    public boolean isArrayParameter() {
        return type >= TYPE_ARRAY;
    }

    /** The element value, or null for an index out of range. */
    public T getValue(int index) {
        T[] v = value;
        return index >= 0 && index < v.length ? v[index] : null;
    }

    /** A copy of all element values. */
    public T[] getValue() {
        return value.clone();
    }

    public String getValueAsString(int index) {
        T v = getValue(index);
        return v == null ? "" : v.toString();
    }

    /** The element as a plain Java object for scripts. */
    public Object toSimpleObject(T value) {
        return value;
    }

    /** Maps {@link #toSimpleObject} over an array of elements (a single element is mapped alone). */
    @SuppressWarnings("unchecked")
    public Object toSimpleArray(Object value) {
        if (!(value instanceof Object[])) {
            return value == null ? null : toSimpleObject((T) value);
        }
        Object[] in = (Object[]) value;
        Object[] out = new Object[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = toSimpleObject((T) in[i]);
        }
        return out;
    }

    /** Converts a whole value: an array, a collection or a single element. */
    protected T[] convertAll(Object v) throws ParameterEncodingException {
        Object[] in;
        if (v instanceof Collection) {
            in = ((Collection<?>) v).toArray();
        }
        else if (v != null && v.getClass().isArray()) {
            in = new Object[Array.getLength(v)];
            for (int i = 0; i < in.length; i++) {
                in[i] = Array.get(v, i);
            }
        }
        else {
            in = new Object[] { v };
        }
        T[] out = Arrays.copyOf(value, in.length);
        for (int i = 0; i < in.length; i++) {
            out[i] = convert(in[i]);
        }
        return out;
    }

    /** Asks the owner to change one element. */
    public void requestChange(Object value, int index) throws ParameterEncodingException {
        if (owner == null) {
            setValue(null, value, index, UpdateType.UI);
        }
        else {
            owner.requestParamChange(this, index, value);
        }
    }

    /** Asks the owner to change the whole value. */
    public void requestChange(Object[] newValue) throws ParameterEncodingException {
        if (owner == null) {
            setValue(null, newValue, UpdateType.UI);
        }
        else {
            owner.requestParamChange(this, newValue);
        }
    }

    /** Asks the owner to restore the initial values. */
    public void resetValue() throws ParameterEncodingException {
        requestChange(initialValue.clone());
    }

    /**
     * Applies a whole value locally and notifies listeners when it changed or when the update type
     * is set to always notify.
     */
    public void setValue(IUpdateSource src, Object newValue, UpdateType type) throws ParameterEncodingException {
        T[] nv = convertAll(newValue);
        boolean changed;
        synchronized (this) {
            changed = !Arrays.equals(value, nv);
            value = nv;
        }
        if (changed || alwaysNotify.contains(type)) {
            fireValueChange(-1);
        }
    }

    /** Applies one element locally; see {@link #setValue(IUpdateSource, Object, UpdateType)}. */
    public void setValue(IUpdateSource src, Object newValue, int index, UpdateType type) throws ParameterEncodingException {
        T nv = convert(newValue);
        boolean changed;
        synchronized (this) {
            if (index < 0 || index >= value.length) {
                throw new ParameterEncodingException("Invalid index " + index + " for " + oid);
            }
            changed = !Objects.equals(value[index], nv);
            T[] v = value.clone();
            v[index] = nv;
            value = v;
        }
        if (changed || alwaysNotify.contains(type)) {
            fireValueChange(index);
        }
    }

    /** Notifies value listeners; index -1 means all elements. */
    protected void fireValueChange(int index) {
        listeners.fireParamValueChange(this, index);
    }

    protected boolean fireStructureChange(String property, Object oldValue, Object newValue) {
        return listeners.fireParamStructureChanged(this, property, oldValue, newValue);
    }

    /** Reports updates of this type even when the value did not change. */
    public void addAlwaysNotify(UpdateType type) {
        alwaysNotify.add(type);
    }

    public Constraint getConstraint() {
        return constraint;
    }

    /**
     * Swaps the constraint when oldC is the current one and tells structure listeners ("Choices"
     * between choice constraints, else "Descriptor").
     *
     * @return 0 on success, 1 when oldC is not the current constraint, 2 when a listener failed.
     */
    public int replaceConstraint(Constraint oldC, Constraint newC) {
        Constraint prev;
        synchronized (this) {
            prev = constraint;
            if (!Objects.equals(oldC, prev)) {
                return 1;
            }
            constraint = newC;
        }
        if (Objects.equals(prev, newC)) {
            return 0;
        }
        boolean choices = isChoice(prev) && isChoice(newC);
        return fireStructureChange(choices ? "Choices" : "Descriptor", prev, newC) ? 0 : 2;
    }

    private static boolean isChoice(Constraint c) {
        return c instanceof ConstraintIntChoice || c instanceof ConstraintStringChoice || c instanceof ConstraintStringStringChoice;
    }

    public Integer getWidgetHint() {
        return widgetHint;
    }

    public void setWidgetHint(int hint) {
        widgetHint = hint;
    }

    public ParamOwner getParamOwner() {
        return owner;
    }

    public synchronized BasicParamInfo getBasicParamInfo() {
        if (basicInfo == null) {
            basicInfo = new BasicParamInfo(oid, name, this instanceof ParamStruct, this instanceof ParamString);
        }
        return basicInfo;
    }

    /** A "w.*" style config property given with the param, or null. */
    public String getConfigProperty(String key) {
        return configProperties.get(key);
    }

    public void setConfigProperty(String key, String value) {
        if (value == null) {
            configProperties.remove(key);
        }
        else {
            configProperties.put(key, value);
        }
    }

    public Object getClientProperty(String key) {
        return clientProperties.get(key);
    }

    /** Stores a property for clients; null removes it. */
    public void putClientProperty(String key, Object value) {
        if (value == null) {
            clientProperties.remove(key);
        }
        else {
            clientProperties.put(key, value);
        }
    }

    public boolean isReadOnly() {
        return access <= 0;
    }

    public boolean isRightsLocked() {
        return rightsLocked;
    }

    public void setRightsLocked(boolean locked) {
        rightsLocked = locked;
    }

    /** 0 is read-only, above 0 writable. */
    public int getAccess() {
        return access;
    }

    /** Changes the access and tells structure listeners ("WriteAccess"). */
    public void setAccess(int access) {
        int old = this.access;
        this.access = access;
        if (old != access) {
            fireStructureChange("WriteAccess", old, access);
        }
    }

    /** The param this one is a linked copy of, or null. */
    public Object getBase() {
        return base;
    }

    /**
     * Makes a copy under a new owner and OID, linked to this param as its base, and puts it into
     * the owner.
     *
     * @param follow when true the copy takes over every value this param reports.
     */
    public Param<?> createLinkedCopy(ParamOwner owner, ObjectID newOid, int type, boolean follow) {
        final Param<T> c = copy(owner, newOid, type);
        c.base = this;
        if (follow) {
            c.baseLink = new ArrayParamListener() {
                @Override
                public void paramChanged(Param<?> p) {
                    follow(c, -1);
                }

                @Override
                public void paramChanged(Param<?> p, int index) {
                    follow(c, index);
                }
            };
            addParamListener(c.baseLink);
        }
        if (owner != null) {
            owner.putParam(c);
        }
        return c;
    }

    private void follow(Param<T> c, int index) {
        try {
            if (index < 0 || index >= c.getElementCount()) {
                c.setValue(c.owner, getValue(), UpdateType.Report);
            }
            else {
                c.setValue(c.owner, getValue(index), index, UpdateType.Report);
            }
        }
        catch (ParameterEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * A detached copy with a new owner, OID and type, without listeners or client properties; it
     * is not put into the owner.
     */
    @SuppressWarnings("unchecked")
    public Param<T> copy(ParamOwner owner, ObjectID newOid, int type) {
        try {
            Param<T> c = (Param<T>) clone();
            c.owner = owner;
            c.oid = newOid;
            c.type = type;
            c.value = value.clone();
            c.initialValue = value.clone();
            c.configProperties = new ConcurrentHashMap<String, String>(configProperties);
            c.clientProperties = new ConcurrentHashMap<String, Object>();
            c.alwaysNotify = ConcurrentHashMap.newKeySet();
            c.alwaysNotify.addAll(alwaysNotify);
            c.listeners = new ParamListenerManager(owner);
            c.basicInfo = null;
            c.base = null;
            c.baseLink = null;
            return c;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells structure listeners ("Descriptor") that another param took this one's place. */
    public void paramReplaced(Param<?> replacement) {
        fireStructureChange("Descriptor", this, replacement);
    }

    public void addParamListener(ParamListener l) {
        listeners.addParamListener(l);
    }

    public void removeParamListener(ParamListener l) {
        listeners.removeParamListener(l);
    }

    public void addParamStructureListener(ParamStructureListener l) {
        listeners.addParamStructureListener(l);
    }

    public void removeParamStructureListener(ParamStructureListener l) {
        listeners.removeParamStructureListener(l);
    }

    public void removeAllParamListeners() {
        listeners.removeAllParamListeners();
    }

    /**
     * Deletes the param: all listeners are dropped, the link to the base ends and the owner is
     * asked to delete it.
     */
    public void close() {
        listeners.removeAllParamListeners();
        if (base != null && baseLink != null) {
            base.removeParamListener(baseLink);
        }
        if (owner != null) {
            owner.deleteParam(this);
        }
    }

    @Override
    public String toString() {
        return name + " (" + oid + ")";
    }
}
