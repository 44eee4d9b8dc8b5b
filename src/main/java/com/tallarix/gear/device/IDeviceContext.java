package com.tallarix.gear.device;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * A styled-element context that carries a device.
 */
public interface IDeviceContext<C> extends IStyledElementContext<C> {
    Device getDevice();
}
