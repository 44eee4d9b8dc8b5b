/*
 * Orders values by their toString text, walking both strings in step. Where both positions hold
 * digits, the whole digit runs are compared as numbers; anywhere else, single characters are
 * compared after lowercasing. getDefault hands out one shared instance, and compare keeps no state
 * between calls.
 */
package com.tallarix.common.util;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Natural-order comparison of values' text: digit runs compare as numbers, the rest
 * case-insensitively, so "item 9" sorts before "item 10". Nulls sort first.
 */
public class StringNumberComparator implements Comparator<Object> {
    private static final StringNumberComparator DEFAULT = new StringNumberComparator();

    public static Comparator<Object> getDefault() {
        return DEFAULT;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        String a = o1.toString();
        String b = o2.toString();
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int ei = digitsEnd(a, i);
                int ej = digitsEnd(b, j);
                // BigInteger keeps digit runs of any length from overflowing. Runs such as "07"
                // and "7" compare equal here, and the tie is settled at the end.
                int c = new BigInteger(a.substring(i, ei)).compareTo(new BigInteger(b.substring(j, ej)));
                if (c != 0) {
                    return c;
                }
                i = ei;
                j = ej;
            }
            else {
                int c = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (c != 0) {
                    return c;
                }
                i++;
                j++;
            }
        }
        // The string with fewer characters left sorts first, so "item" comes before "items" (0
        // left against 1). With equal remainders, String.compareTo breaks the tie, so "07" sorts
        // before "7" and "A" before "a" instead of either pair comparing equal.
        int c = Integer.compare(a.length() - i, b.length() - j);
        return c != 0 ? c : a.compareTo(b);
    }

    private static int digitsEnd(String s, int i) {
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i;
    }
}
