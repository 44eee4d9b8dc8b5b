package com.tallarix.gear.param;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.ExternalObject;

import java.util.Iterator;

/**
 * The owner and authority of a set of params (a device, or a context-local owner falling back to
 * one). It routes change requests and supplies the thread update notifications run on.
 */
public interface ParamOwner extends IUpdateSource
{
    public boolean isOnline();

    public String getHardwareIdentifier();

    public String getPrimaryIdentifier();

    public String getDeviceName();

    /** Asks for the whole value of the param to change. */
    public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException;

    /** Asks for one element of the param to change. */
    public void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException;

    /** The queue param listeners are notified on; null means notify on the calling thread. */
    public IQueueThread getUpdateNotificationThread();

    public Param<?> getParam(ObjectID id);

    /** Iterates the params this owner holds. */
    public Iterator<Param<?>> iterator();

    /** Adds a param to this owner, e.g. a linked copy. */
    public boolean putParam(Param<?> p);

    /** Removes a param from this owner; called when the param is closed. */
    public boolean deleteParam(Param<?> p);

    /** Applies all changes of the request together. */
    public boolean execute(MultiSetRequest multiSet) throws ParameterEncodingException;

    public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj, int dType, int precision);

    public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoID, int dType, int precision);

    public BasicParamInfoManager getBasicParamInfoManager();
}
