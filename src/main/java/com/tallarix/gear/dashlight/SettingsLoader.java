package com.tallarix.gear.dashlight;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the persistence formats of the dashboard connection settings.
 */
public abstract class SettingsLoader {
    public abstract DashboardSettings loadSettings(InputStream input) throws Exception;

    public abstract void saveSettings(DashboardSettings settings, OutputStream output) throws Exception;

    public abstract String getSettingsType();
}
