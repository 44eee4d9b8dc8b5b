package com.tallarix.gear.ui.impl;

import com.tallarix.gear.device.IResourceOwner;
import com.tallarix.gear.device.IResourceOwnerListener;
import com.tallarix.gear.ui.IDeviceUIResourceService;
import com.tallarix.gear.ui.IDeviceUIResources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link IDeviceUIResourceService} base implementation.
 * 
 * @param <D> the resource owner type
 */
abstract public class AbstractUIResourceService<D extends IResourceOwner<D>> implements IDeviceUIResourceService<D> {

    /**
     * One listener instance is shared by every owner. getUIResources adds it once per owner, and
     * removeDevice takes it off again.
     */
    private IResourceOwnerListener<D> deviceListener = new IResourceOwnerListener<D>() {

        public void resourceChanged(D resource) {
            AbstractUIResourceService.this.rebuildResources(resource);
        }

        public void resourceRemoved(D resource) {
            AbstractUIResourceService.this.removeDevice(resource);
        }

    };

    /**
     * Keyed by owner. Entries are created lazily by getUIResources and are dropped only by
     * removeDevice.
     */
    private Map<IResourceOwner<D>, IDeviceUIResources> resources = new ConcurrentHashMap<IResourceOwner<D>, IDeviceUIResources>();

    protected AbstractUIResourceService() {

    }

    /**
     * Create a new resources instance for the given resource device.
     * 
     * @param d the resource owner
     * @return the new UI resources
     */
    abstract protected IDeviceUIResources createUIResources(D d);

    /**
     * Called when a device has changed and the UI resources need to be rebuilt.
     * 
     * @param resource the changed device
     */
    protected void rebuildResources(D resource) {
        // If the owner has no entry yet, this first creates one and registers the listener, then
        // rebuilds it.
        getUIResources(resource).rebuildResources();
    }

    /**
     * Called when a device has been removed and the UI resources need to be cleared.
     * 
     * @param resource the removed device
     */
    protected void removeDevice(D resource) {
        IDeviceUIResources removed = this.resources.remove(resource);
        // Detaching the listener stops change callbacks for an owner whose resources are about to
        // be closed.
        resource.removeResourceOwnerListener(this.deviceListener);
        removed.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDeviceUIResources getUIResources(D resourceOwner) {
        // A null owner gets no resources and no listener.
        if (resourceOwner == null) {
            return null;
        }
        IDeviceUIResources res = this.resources.get(resourceOwner);
        // check again in the synchronized block, this time construct and update the collection.
        if (res == null) {
            // Creation and listener registration happen under the map's lock. The re-read below
            // lets concurrent callers for the same owner share one instance and add the listener
            // only once.
            synchronized (this.resources) {
                res = this.resources.get(resourceOwner);
                if (res == null) {
                    res = createUIResources(resourceOwner);
                    this.resources.put(resourceOwner, res);
                    resourceOwner.addResourceOwnerListener(this.deviceListener);
                }
            }
        }
        return res;
    }

}
