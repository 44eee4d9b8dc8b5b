/*
 * Frame-level UI resources. The frame controller param at 0xfe06 is the default image source, but
 * every image lookup is delegated to the UI resources the service returns for the frame's device
 * 0. The frame offers no widgets of its own.
 */
package com.tallarix.gear.ui;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;

public class GearFrameUIResources extends AbstractUIResources {
    private GearFrame gf;

    public GearFrameUIResources(GearFrame gf) {
        this.gf = gf;
        rebuildResources();
    }

    @Override
    public void rebuildResources() {
        clearResources();
        registerImageHandler("node-image-url", gf.getFrameControllerParam(OIDUtils.getFrom(0xfe06)), true);
    }

    @Override
    public IDeviceImageData getDeviceImageData(ObjectID eoID) {
        // If the service has no resources for that device, null is returned instead of image data.
        IDeviceUIResources resources = DeviceUIResourceService.getSingleton().getUIResources(gf.getDevice(0));
        if (null==resources) return null;
        return resources.getDeviceImageData(eoID);
    }

    @Override
    public IDeviceImageData getDeviceImageData(Param<?> iconsParam) {
        IDeviceUIResources resources = DeviceUIResourceService.getSingleton().getUIResources(gf.getDevice(0));
        if (null==resources) return null;
        return resources.getDeviceImageData(iconsParam);
    }

    @Override
    public WidgetRegistry getDeviceWidgets() {
        // Callers get null here, not an empty registry.
        return null;
    }
}
