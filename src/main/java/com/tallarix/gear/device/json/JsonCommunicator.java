package com.tallarix.gear.device.json;

import java.util.Map;

/**
 * Typed getters on a parsed JSON object (see {@link JsonDeviceLink} for the device form).
 */
public final class JsonCommunicator {
    private JsonCommunicator() {
    }

    /**
     * The entry as text, or null when absent.
     */
    public static String stringFromMap(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * The entry when it is a JSON object, else null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mapFromMap(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }
}
