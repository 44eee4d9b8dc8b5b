package com.tallarix.gear.param;

import java.util.Objects;

/**
 * One entry of an {@link AlarmTable}: active when any bit of its mask is set in the alarm value,
 * or, with mask 0, when no bit is set (the "all clear" entry). Severity: 0 ok (green), 1 warning
 * (yellow), 2 error (red), 3 unknown/disabled (gray), 4 minor (orange).
 */
public class Alarm {
    private final int mask;
    private final int severity;
    private final String message;

    public Alarm(int mask, int severity, String message) {
        this.mask = mask;
        this.severity = severity;
        this.message = message;
    }

    public int getMask() {
        return mask;
    }

    public int getSeverity() {
        return severity;
    }

    /** May be null. */
    public String getMessage() {
        return message;
    }

    public boolean isActive(int alarmBits) {
        return mask == 0 ? alarmBits == 0 : (alarmBits & mask) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Alarm)) {
            return false;
        }
        Alarm a = (Alarm) o;
        return a.mask == mask && a.severity == severity && Objects.equals(a.message, message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mask, severity, message);
    }
}
