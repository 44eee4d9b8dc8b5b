/*
 * Base for the UI resource holders. It keeps a list of param handlers, each turning changes of its
 * param into a property-change event that carries freshly computed image data, and it marks one
 * handler as the default image source. Subclasses register handlers in rebuildResources and supply
 * the two getDeviceImageData overloads. clearResources closes every registered handler, which
 * detaches its param listener.
 */
package com.tallarix.gear.ui;

import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.param.Param;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.LinkedList;

public abstract class AbstractUIResources implements IDeviceUIResources {
    private   PropertyChangeSupport        support             = new PropertyChangeSupport(this);
    private   DeviceParamHandler           defaultImageHandler = null;
    private   Collection<DeviceParamHandler>         imageHandlers       = new LinkedList<>();

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        support.firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        support.addPropertyChangeListener(name, listener);
    }

    @Override
    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        support.removePropertyChangeListener(name, listener);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    @Override
    public void clearResources() {
        // The field gets a new list before the old handlers are closed, so handlers registered
        // after this point go into the new list and are left open by this loop.
        Collection<DeviceParamHandler> oldHandlers = imageHandlers;
        imageHandlers = new LinkedList<>();
        for (DeviceParamHandler handler:oldHandlers) handler.close();
    }

    @Override
    public void close() {
        clearResources();
    }

    protected Param<?> getParam(DeviceParamHandler handler) {
        if (null==handler) return null;
        return handler.getParam();
    }

    @Override
    public IDeviceImageData getDeviceImageData() {
        // If no default handler was registered, getParam yields null and the subclass overload
        // receives a null param.
        return getDeviceImageData(getParam(defaultImageHandler));
    }

    protected DeviceParamHandler registerImageHandler(final String propertyName,
                                                      final Param<?> imageParameter,
                                                      boolean defaultImage)
    {
        // A null param gives no handler and leaves the current default unchanged.
        if (null==imageParameter) return null;

        DeviceParamHandler handler = new DeviceParamHandler(imageParameter) {

            @Override
            public void paramChanged(Param<?> param) {
                // The old value is null, so PropertyChangeSupport always fires the event. The new
                // value is recomputed from the registered param, not from the param passed in.
                firePropertyChange(propertyName, null, getDeviceImageData(imageParameter));
            }
        };

        imageHandlers.add(handler);

        // A later registration with defaultImage true replaces the earlier default.
        if (defaultImage) defaultImageHandler = handler;

        return handler;
    }
}
