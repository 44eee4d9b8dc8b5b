package com.tallarix.gear.param.util;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamStructureListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of param listeners. Value events are dispatched on the notification thread (directly
 * when there is none, or when already on it); structure events run synchronously, since their
 * combined result is returned.
 */
public class ParamListenerManager {
    private final CopyOnWriteArrayList<ParamListener> listeners = new CopyOnWriteArrayList<ParamListener>();
    private final CopyOnWriteArrayList<ParamStructureListener> structureListeners = new CopyOnWriteArrayList<ParamStructureListener>();
    private final IQueueThread thread;
    private final ParamOwner owner;

    public ParamListenerManager(IQueueThread notificationThread) {
        this.thread = notificationThread;
        this.owner = null;
    }

    /** Dispatches on the owner's current update notification thread. */
    public ParamListenerManager(ParamOwner owner) {
        this.thread = null;
        this.owner = owner;
    }

    public void addParamListener(ParamListener l) {
        if (l != null) {
            listeners.addIfAbsent(l);
        }
    }

    public void removeParamListener(ParamListener l) {
        listeners.remove(l);
    }

    public void addParamStructureListener(ParamStructureListener l) {
        if (l != null) {
            structureListeners.addIfAbsent(l);
        }
    }

    public void removeParamStructureListener(ParamStructureListener l) {
        structureListeners.remove(l);
    }

    public void removeAllParamListeners() {
        listeners.clear();
        structureListeners.clear();
    }

    /**
     * Tells the listeners that element {@code index} changed; -1 means all elements may have
     * changed, which array listeners get as {@link ParamListener#paramChanged(Param)}.
     */
    public void fireParamValueChange(final Param<?> param, final int index) {
        if (listeners.isEmpty()) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                for (ParamListener l : listeners) {
                    try {
                        if (index >= 0 && l instanceof ArrayParamListener) {
                            ((ArrayParamListener) l).paramChanged(param, index);
                        }
                        else {
                            l.paramChanged(param);
                        }
                    }
                    catch (RuntimeException e) {
                        // one failing listener must not keep the others from hearing the change
                        e.printStackTrace();
                    }
                }
            }
        };
        IQueueThread t = owner != null ? owner.getUpdateNotificationThread() : thread;
        if (t == null || t.isQueueThread()) {
            run.run();
        }
        else {
            t.invokeLater(run);
        }
    }

    /**
     * @return true only if every structure listener handled the change.
     */
    public boolean fireParamStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue) {
        boolean ok = true;
        for (ParamStructureListener l : structureListeners) {
            ok &= l.paramStructureChanged(param, propertyName, oldValue, newValue);
        }
        return ok;
    }
}
