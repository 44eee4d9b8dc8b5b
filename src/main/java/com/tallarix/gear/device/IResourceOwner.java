package com.tallarix.gear.device;

/**
 * Owner of UI resources (widgets, layouts, images) that tells listeners when they change or go.
 */
public interface IResourceOwner<D extends IResourceOwner<D>> {
    void addResourceOwnerListener(IResourceOwnerListener<D> l);

    void removeResourceOwnerListener(IResourceOwnerListener<D> l);
}
