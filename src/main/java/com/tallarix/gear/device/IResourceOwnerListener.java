package com.tallarix.gear.device;

/**
 * Hears that the resources of an {@link IResourceOwner} changed or were removed.
 */
public interface IResourceOwnerListener<D> {
    void resourceChanged(D resource);

    void resourceRemoved(D resource);
}
