package com.tallarix.gear.urm;

import com.tallarix.gear.dashlight.DashboardSettings;

/**
 * User-rights checks. A "disabled" reason that comes from a missing right starts with
 * {@link #LOCK_PREFIX}.
 */
public final class PermissionUtils {
    public static final String LOCK_PREFIX = "Locked by user rights: ";

    private PermissionUtils() {
    }

    /**
     * The lock reason when the current user lacks the right on the device, else null.
     */
    public static String getLockReason(String hardwareIdentifier, String right) {
        return DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(hardwareIdentifier, right) ? null : LOCK_PREFIX + right;
    }

    public static boolean isPermissionLocked(String reason) {
        return reason != null && reason.startsWith(LOCK_PREFIX);
    }
}
