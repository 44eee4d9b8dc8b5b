/*
 * Looks up the UI resources that belong to a given resource owner.
 */
package com.tallarix.gear.ui;

import com.tallarix.gear.device.IResourceOwner;

public interface IDeviceUIResourceService<D extends IResourceOwner> {
    IDeviceUIResources getUIResources(D deviceOwner);
}
