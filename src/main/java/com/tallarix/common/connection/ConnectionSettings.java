package com.tallarix.common.connection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of one frame connection: a discovery type plus named string settings, which are
 * saved with the dashboard (the persistent settings). The discovery type is itself kept as the
 * persistent setting "discoveryType", so it survives a save and load through the variables.
 */
public class ConnectionSettings {
    private static final String KEY_DISCOVERY_TYPE = "discoveryType";
    private final Map<String, String> settings = new LinkedHashMap<>();

    /** @param discoveryType how the frame is found; "" or null when unknown */
    public ConnectionSettings(String discoveryType) {
        if (discoveryType != null && !discoveryType.isEmpty()) {
            setPersistentSetting(KEY_DISCOVERY_TYPE, discoveryType);
        }
    }

    public String getDiscoveryType() {
        String t = getSetting(KEY_DISCOVERY_TYPE);
        return t == null ? "" : t;
    }

    /** Sets a setting that is saved with the dashboard. */
    public synchronized void setPersistentSetting(String name, String value) {
        settings.put(name, value);
    }

    /** The value of the setting, or null when it is not set. */
    public synchronized String getSetting(String name) {
        return settings.get(name);
    }

    public synchronized Collection<String> getPersistentSettingNames() {
        return Collections.unmodifiableList(new ArrayList<>(settings.keySet()));
    }

    /**
     * Returns the location as a URL string: unchanged when it already names a scheme (such as
     * "http:" or "eo:"), else resolved against the base URL. Null when it is relative and there
     * is no base, or when the location is null.
     */
    public static String toURLStr(String baseURL, String location) throws MalformedURLException {
        if (location == null || location.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return location;
        }
        if (baseURL == null || baseURL.isEmpty()) {
            return null;
        }
        return new URL(new URL(baseURL), location).toExternalForm();
    }
}
