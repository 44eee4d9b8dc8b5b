package com.tallarix.gear.device.file;

/**
 * Opens {@code .json} device files (the form {@link com.tallarix.gear.device.json.JsonDeviceLink}
 * documents).
 */
public class JsonFileDeviceFactory extends AbstractFileDeviceFactory {
    public JsonFileDeviceFactory() {
        super(".json");
    }
}
