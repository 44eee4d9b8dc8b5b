package com.tallarix.gear.device;

/**
 * Registered with a device's subscription manager to ask for a level of detail. Observers that
 * also implement {@link DeviceListener2} receive the device's events.
 */
public interface IDeviceObserver {
    DetailLevel getMinimumDetailLevel();
}
