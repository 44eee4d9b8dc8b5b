package com.tallarix.gear.device;

/**
 * The image of a device or frame, as an opaque value compared with equals.
 */
public interface IDeviceImageData {
}
