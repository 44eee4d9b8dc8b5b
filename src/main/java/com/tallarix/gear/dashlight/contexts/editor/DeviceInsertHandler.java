package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.ToolbarCategories;
import com.tallarix.gear.dashlight.contexts.SelectionAcceptorDeviceContextMatcher;
import com.tallarix.gear.device.Device;

/**
 * Base of insert handlers that need the device of the target's opengear context.
 */
public abstract class DeviceInsertHandler implements IInsertHandler {
    private final SelectionAcceptorDeviceContextMatcher matcher = new SelectionAcceptorDeviceContextMatcher();

    /** The target's device, or null when it has none. */
    protected Device getDevice(ISelectionAcceptor target) {
        return matcher.getDevice(target);
    }

    public boolean canInsert(ISelectionAcceptor target) {
        return getDevice(target) != null;
    }

    public ToolbarCategories.Category getCategory() {
        return ToolbarCategories.Category.DATA;
    }
}
