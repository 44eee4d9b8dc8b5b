package com.tallarix.gear.device.debug;

/**
 * Holds the installed debug sink, if any.
 */
public final class DebugInfoFactory {
    private static volatile IDebugInfo debugInfo;

    private DebugInfoFactory() {
    }

    /**
     * The installed sink, or null when none is installed.
     */
    public static IDebugInfo getDebugInfo() {
        return debugInfo;
    }

    public static void setDebugInfo(IDebugInfo info) {
        debugInfo = info;
    }
}
