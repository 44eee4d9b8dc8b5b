package com.tallarix.gear.param;

import java.util.Arrays;

/**
 * Reads an int param value as alarm bits and maps it to a severity and text through its
 * {@link Alarm} entries. Entries may be null (unused slots).
 */
public class AlarmTable extends ConstraintNumber {
    /** Severity codes from least to most serious: ok, unknown, warning, minor, error. */
    private static final int[] RANK_ORDER = { 0, 3, 1, 4, 2 };

    private final Alarm[] entries;

    public AlarmTable(Alarm[] entries) {
        super(Param.TYPE_INT32);
        this.entries = entries.clone();
    }

    public Alarm[] getEntries() {
        return entries.clone();
    }

    private static int rank(int severity) {
        for (int i = 0; i < RANK_ORDER.length; i++) {
            if (RANK_ORDER[i] == severity) {
                return i;
            }
        }
        return RANK_ORDER.length;
    }

    /** The most serious active entry, or null if none is active. */
    private Alarm worst(int bits) {
        Alarm worst = null;
        for (Alarm a : entries) {
            if (a != null && a.isActive(bits) && (worst == null || rank(a.getSeverity()) > rank(worst.getSeverity()))) {
                worst = a;
            }
        }
        return worst;
    }

    /**
     * The severity of the most serious active entry; 0 when no bit is set and no entry matches, 3
     * (unknown) for set bits no entry describes.
     */
    public int getSeverityOf(int alarmBits) {
        Alarm a = worst(alarmBits);
        return a != null ? a.getSeverity() : alarmBits == 0 ? 0 : 3;
    }

    /** The message of the most serious active entry, or "" when there is none. */
    public String getStringOf(Number value) {
        if (value == null) {
            return null;
        }
        Alarm a = worst(value.intValue());
        return a == null || a.getMessage() == null ? "" : a.getMessage();
    }

    /** The messages of all active entries, comma separated. */
    public String getFullStringOf(int alarmBits) {
        StringBuilder sb = new StringBuilder();
        for (Alarm a : entries) {
            if (a != null && a.isActive(alarmBits) && a.getMessage() != null) {
                sb.append(sb.length() > 0 ? ", " : "").append(a.getMessage());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlarmTable && Arrays.equals(entries, ((AlarmTable) o).entries);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(entries);
    }
}
