package com.tallarix.gear.param;

import java.util.regex.Pattern;

/**
 * Parses and normalises {@link ObjectID}s. Numbers may be decimal or hex ("0x10"); in dotted OIDs
 * each numeric part is normalised to decimal, so "0x100.1" equals "256.1".
 */
public final class OIDUtils {
    private static final Pattern VALID = Pattern.compile("[a-zA-Z0-9._\\-]+");
    private static final Pattern HEX = Pattern.compile("0[xX][0-9a-fA-F]{1,8}");
    private static final Pattern DEC = Pattern.compile("-?[0-9]{1,10}");

    private OIDUtils() {
    }

    /**
     * @return the OID, or null for null, blank or unparseable text.
     */
    public static ObjectID getFrom(String oid) {
        if (oid == null) {
            return null;
        }
        String s = oid.trim();
        if (!VALID.matcher(s).matches()) {
            return null;
        }
        Integer n = parseNumber(s);
        if (n != null) {
            return getFrom(n.intValue());
        }
        String[] parts = s.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            Integer p = parseNumber(parts[i]);
            if (p != null) {
                parts[i] = p.toString();
            }
        }
        return new ObjectID(null, String.join(".", parts));
    }

    public static ObjectID getFrom(int oid) {
        return new ObjectID(oid, Integer.toString(oid));
    }

    /**
     * Accepts an ObjectID, a whole number or anything whose text is an OID.
     */
    public static ObjectID getFrom(Object oid) {
        if (oid == null || oid instanceof ObjectID) {
            return (ObjectID) oid;
        }
        if (oid instanceof Number) {
            double d = ((Number) oid).doubleValue();
            // whole numbers up to 0xFFFFFFFF (e.g. script doubles) wrap into the int range
            if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= 0xFFFFFFFFL) {
                return getFrom((int) (long) d);
            }
        }
        return getFrom(oid.toString());
    }

    /**
     * Turns filter text into the text searched in "name oid": text naming an OID in another
     * spelling (e.g. hex "0x1A") becomes the OID's normal form ("26"); other text is kept.
     */
    public static String getLegacyFilter(String text) {
        ObjectID oid = getFrom(text);
        return oid == null ? text : oid.toString();
    }

    /** The value of a hex ("0x1F") or decimal number that fits an int, else null. */
    static Integer parseNumber(String s) {
        try {
            if (HEX.matcher(s).matches()) {
                return (int) Long.parseLong(s.substring(2), 16);
            }
            if (DEC.matcher(s).matches()) {
                return Integer.valueOf(s);
            }
        }
        catch (NumberFormatException e) {
            // out of int range: not a number OID
        }
        return null;
    }
}
