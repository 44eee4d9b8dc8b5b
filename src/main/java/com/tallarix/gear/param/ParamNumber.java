package com.tallarix.gear.param;

import java.util.Arrays;
import java.util.Locale;

/**
 * A numeric param. Elements are Integer for 16/32-bit types, Long for int64 and Float for float
 * types. The precision field is the precision given with the param; for float params it is the
 * number of decimals shown (the "real" precision), which is 0 for whole-number types.
 */
public class ParamNumber extends Param<Number> {
    private final int precision;

    public ParamNumber(ParamOwner owner, ObjectID oid, String name, int type, Number[] value, ConstraintNumber constraint, int precision) {
        super(owner, oid, name, type, Arrays.copyOf(value, value.length, Number[].class), constraint);
        this.precision = precision;
    }

    /** The numeric constraint, or null when there is none (or a non-numeric one was set). */
    @Override
    public ConstraintNumber getConstraint() {
        Constraint c = super.getConstraint();
        return c instanceof ConstraintNumber ? (ConstraintNumber) c : null;
    }

    private boolean isFloat() {
        return getType() % TYPE_ARRAY == TYPE_FLOAT32;
    }

    public int getRealPrecision() {
        return isFloat() ? Math.max(0, precision) : 0;
    }

    public int getPrecisionFieldValue() {
        return precision;
    }

    /**
     * Accepts numbers, numeric text (decimal or "0x" hex) and booleans (1/0); whole-number types
     * round fractions.
     */
    @Override
    protected Number convert(Object o) throws ParameterEncodingException {
        Number n;
        if (o instanceof Number) {
            n = (Number) o;
        }
        else if (o instanceof Boolean) {
            n = ((Boolean) o) ? 1 : 0;
        }
        else {
            try {
                String s = String.valueOf(o).trim();
                n = s.matches("-?0[xX][0-9a-fA-F]+") ? (Number) Long.decode(s) : (Number) Double.valueOf(s);
            }
            catch (NumberFormatException e) {
                throw new ParameterEncodingException("Not a number for " + getOid() + ": " + o);
            }
        }
        if (isFloat()) {
            return n.floatValue();
        }
        long l = (n instanceof Double || n instanceof Float) ? Math.round(n.doubleValue()) : n.longValue();
        return getType() % TYPE_ARRAY == TYPE_INT64 ? (Number) l : (Number) (int) l;
    }

    /** The element as shown: the choice's name under a choice constraint, else the number. */
    @Override
    public String getValueAsString(int index) {
        Number v = getValue(index);
        String name = getConstraint() instanceof ConstraintIntChoice ? ((ConstraintIntChoice) getConstraint()).getStringOf(v) : null;
        if (name != null) {
            return name;
        }
        if (v != null && isFloat()) {
            return String.format(Locale.ROOT, "%." + getRealPrecision() + "f", v.doubleValue());
        }
        return super.getValueAsString(index);
    }

    /**
     * A copy of the array resized to newLength, new elements 0; null for a non-array param.
     */
    public Number[] createResizedArray(Number[] old, int newLength) {
        if (!isArrayParameter() || newLength < 0) {
            return null;
        }
        Number[] r = Arrays.copyOf(old, newLength, Number[].class);
        for (int i = old.length; i < newLength; i++) {
            try {
                r[i] = convert(0);
            }
            catch (ParameterEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return r;
    }
}
