package com.tallarix.common.connection.util;

/**
 * Integer parsing for attribute text: decimal, or hexadecimal written as "0x..." (up to 32 bits,
 * so "0xFFFFFFFF" gives -1).
 */
public final class StringParseUtils {
    private StringParseUtils() {
    }

    /**
     * Parses trimmed decimal or "0x" hex text, with an optional sign.
     *
     * @throws NumberFormatException for null or unparseable text
     */
    public static int parseInt(String s) {
        if (s == null) {
            throw new NumberFormatException("null");
        }
        String t = s.trim();
        boolean neg = t.startsWith("-");
        String body = neg || t.startsWith("+") ? t.substring(1) : t;
        if (body.startsWith("0x") || body.startsWith("0X")) {
            long v = Long.parseLong(body.substring(2), 16);
            if (v > 0xFFFFFFFFL) {
                throw new NumberFormatException("Out of range: " + s);
            }
            return neg ? -(int) v : (int) v;
        }
        return Integer.parseInt(t.startsWith("+") ? body : t);
    }

    /** Like {@link #parseInt(String)}, but returns 0 instead of throwing. */
    public static int parseIntSafe(String s) {
        try {
            return parseInt(s);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
}
