/*
 * Identifies image data by an external object OID, the owning device and a base URL, for comparing
 * images as values.
 */
package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;

import java.util.Objects;

/**
 * Image data held in an external object of a device.
 */
public class ExternalObjectImageData implements IDeviceImageData {
    private final ObjectID eoID;
    private final Device device;
    private final String baseURL;

    public ExternalObjectImageData(ObjectID eoID, Device device, String baseURL) {
        this.eoID = eoID;
        this.device = device;
        this.baseURL = baseURL;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExternalObjectImageData)) {
            return false;
        }
        ExternalObjectImageData other = (ExternalObjectImageData) o;
        // The device is compared by identity, while OID and base URL use null-tolerant equals.
        return Objects.equals(eoID, other.eoID) && device == other.device && Objects.equals(baseURL, other.baseURL);
    }

    @Override
    public int hashCode() {
        // The device is left out of the hash, which stays consistent with equals because equal
        // objects share OID and base URL.
        return Objects.hash(eoID, baseURL);
    }
}
