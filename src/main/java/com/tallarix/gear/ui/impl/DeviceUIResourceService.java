package com.tallarix.gear.ui.impl;

import com.tallarix.common.oglml.utils.ILoaderPanelFactory;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.ui.DeviceUIResources;
import com.tallarix.gear.ui.IDeviceUIResources;
import com.tallarix.swingbean.ILoaderPanel;
import com.tallarix.swingbean.LoaderPanel;

/**
 * {@link IDeviceUIResourceService} implementation for devices. Maintains a collection of devices mapped to device UIResources objects.
 * 
 */
public class DeviceUIResourceService extends AbstractUIResourceService<Device> {

    /** Singleton instance. */
    private static volatile DeviceUIResourceService singleton;

    /** Factory for creating ILoaderPanel instances. */
    private ILoaderPanelFactory loaderPanelFactory;

    /**
     * Retrieve the singleton.
     * 
     * @return the singleton instance
     */
    public static DeviceUIResourceService getSingleton() {
        // Created on the first call. The synchronized re-check keeps two threads from each
        // creating an instance.
        if (singleton == null) {
            synchronized (DeviceUIResourceService.class) {
                if (singleton == null) {
                    singleton = new DeviceUIResourceService();
                }
            }
        }
        return singleton;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IDeviceUIResources createUIResources(Device d) {
        return new DeviceUIResources(d);
    }

    /**
     * Setting null makes the next getLoaderPanelFactory install the default factory again.
     */
    public void setLoaderPanelFactory(ILoaderPanelFactory loaderPanelFactory) {
        this.loaderPanelFactory = loaderPanelFactory;
    }

    /**
     * Returns the loader panel factory, creating a default one producing {@link LoaderPanel} instances if none is set.
     */
    public ILoaderPanelFactory getLoaderPanelFactory() {
        // The default factory is stored, so it is created only once. Each createLoaderPanel call
        // on it returns a new LoaderPanel.
        if (loaderPanelFactory == null) {
            loaderPanelFactory = new ILoaderPanelFactory() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public ILoaderPanel createLoaderPanel() {
                    return new LoaderPanel();
                }
            };
        }
        return loaderPanelFactory;
    }

}
