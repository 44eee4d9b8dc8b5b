package com.tallarix.gear.device;

/**
 * Listens to one device, or to every device through the global listener manager. Events may
 * arrive on any thread.
 */
public interface DeviceListener2 {
    void statusChanged(Device device);

    void deviceChanged(Device device);

    void deviceClosed(Device device);

    /**
     * A named device property changed, e.g. "DeviceName", "ParamsAdded", "ElementReveal".
     */
    void propertyUpdated(String propertyName, Object oldValue, Object newValue);
}
