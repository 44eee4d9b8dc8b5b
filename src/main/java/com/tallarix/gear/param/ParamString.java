package com.tallarix.gear.param;

import java.util.Arrays;

/**
 * A string param; its precision is the maximum string length (0 for unlimited), longer values
 * are cut to it.
 */
public class ParamString extends Param<String> {
    private final int precision;

    public ParamString(ParamOwner owner, ObjectID oid, String name, int type, String[] value, Constraint constraint, int precision) {
        super(owner, oid, name, type, value, constraint);
        this.precision = precision;
    }

    public int getPrecision() {
        return precision;
    }

    @Override
    protected String convert(Object o) {
        String s = o == null ? "" : o.toString();
        return precision > 0 && s.length() > precision ? s.substring(0, precision) : s;
    }

    /**
     * A copy of the array resized to newLength, new elements ""; null for a non-array param.
     */
    public String[] createResizedArray(String[] old, int newLength) {
        if (!isArrayParameter() || newLength < 0) {
            return null;
        }
        String[] r = Arrays.copyOf(old, newLength);
        Arrays.fill(r, Math.min(old.length, newLength), newLength, "");
        return r;
    }
}
