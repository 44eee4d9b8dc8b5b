package com.tallarix.gear.param;

/**
 * Immutable address of a param, external object or menu: a number (e.g. 0x10), a dotted struct or
 * alphanumeric OID ("340.2.5", "Node.slotname") or a relative one (".2"). Made by
 * {@link OIDUtils#getFrom}; {@link #toString()} parses back to an equal OID.
 */
public final class ObjectID implements Comparable<ObjectID> {
    /** Normalised text: decimal for numbers, numeric parts of dotted OIDs in decimal. */
    private final String str;
    /** The value of a plain numeric OID, else null. */
    private final Integer num;

    ObjectID(Integer num, String str) {
        this.num = num;
        this.str = str;
    }

    /** The dotted string form, or null for a plain numeric OID (which has no struct parts). */
    public String getStrOID() {
        return num == null ? str : null;
    }

    /** The OID as an ogScript literal: a hex number, or a quoted string. */
    public String toOGScriptString() {
        if (num != null) {
            return "0x" + Integer.toHexString(num).toUpperCase();
        }
        return "'" + str.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    public String toString() {
        return str;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectID && str.equals(((ObjectID) o).str);
    }

    @Override
    public int hashCode() {
        return str.hashCode();
    }

    /**
     * Numeric OIDs come first, by value; other OIDs compare part by part, numeric parts by value.
     */
    @Override
    public int compareTo(ObjectID other) {
        if (num != null || other.num != null) {
            if (num != null && other.num != null) {
                return num.compareTo(other.num);
            }
            return num != null ? -1 : 1;
        }
        String[] a = str.split("\\.", -1);
        String[] b = other.str.split("\\.", -1);
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            Integer x = OIDUtils.parseNumber(a[i]);
            Integer y = OIDUtils.parseNumber(b[i]);
            int c = (x != null && y != null) ? x.compareTo(y) : x != null ? -1 : y != null ? 1 : a[i].compareTo(b[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length, b.length);
    }
}
