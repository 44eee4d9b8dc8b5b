package com.tallarix.gear.device.file;

/**
 * Opens {@code .ogd} and {@code .xml} device files (the XML form
 * {@link com.tallarix.gear.datasafe.XMLDevice} documents).
 */
public class OgdFileDeviceFactory extends AbstractFileDeviceFactory {
    public OgdFileDeviceFactory() {
        super(".ogd", ".xml");
    }
}
