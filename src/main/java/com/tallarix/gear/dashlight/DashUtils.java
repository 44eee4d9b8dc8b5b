package com.tallarix.gear.dashlight;

/**
 * Global switches of the dashboard views.
 */
public class DashUtils {
    /** System property that turns strict validation of widget hints and menu ids on. */
    public static final String STRICT_PROPERTY = "gear.strictValidation";

    private DashUtils() {
    }

    /** True when bad hints or a missing mid should raise errors instead of falling back. */
    public static boolean isStrictValidation() {
        return Boolean.getBoolean(STRICT_PROPERTY);
    }
}
