package com.tallarix.gear.device.debug;

/**
 * A sink for script debug output and element-loading errors.
 */
public interface IDebugInfo {
    void reportException(Object source, String panelLabel, String message, Exception e);

    void reportMessage(String message);
}
