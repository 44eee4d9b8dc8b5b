package com.tallarix.gear.param;

import java.util.Objects;

/**
 * A numeric range: min/max, a display min/max shown in place of them, a step and a precision
 * (digits after the decimal point). Parses text to numbers of its type and snaps values to the
 * range and step.
 */
public class ConstraintNumberRange extends ConstraintNumber {
    private final Number minval;
    private final Number maxval;
    private final Number minDisplay;
    private final Number maxDisplay;
    private final Number stepSize;
    private int realPrecision;

    /**
     * @param type the data type code of the values (e.g. {@link Param#TYPE_INT32}).
     */
    public ConstraintNumberRange(int type, Number min, Number max, Number step, Number minDisplay, Number maxDisplay, int precision) {
        super(type);
        this.minval = min;
        this.maxval = max;
        this.stepSize = step;
        this.minDisplay = minDisplay;
        this.maxDisplay = maxDisplay;
        this.realPrecision = precision;
    }

    /** A long (int64) range with the given step; displayed as is. */
    public ConstraintNumberRange(long min, long max, int step) {
        this(Param.TYPE_INT64, min, max, (long) step, min, max, 0);
    }

    public Number getMinval() {
        return minval;
    }

    public Number getMaxval() {
        return maxval;
    }

    public Number getMinDisplay() {
        return minDisplay;
    }

    public Number getMaxDisplay() {
        return maxDisplay;
    }

    public Number getStepSize() {
        return stepSize;
    }

    public int getRealPrecision() {
        return realPrecision;
    }

    public void setRealPrecision(int precision) {
        this.realPrecision = precision;
    }

    private boolean isFloat() {
        return getType() % Param.TYPE_ARRAY == Param.TYPE_FLOAT32;
    }

    /**
     * Parses text into a number of this range's type; whole-number types round decimals.
     *
     * @throws NumberFormatException if the text is not a number.
     */
    public Number numberValue(String str) {
        String s = str.trim();
        if (isFloat()) {
            return Float.valueOf(s);
        }
        long v;
        try {
            v = Long.parseLong(s);
        }
        catch (NumberFormatException e) {
            v = Math.round(Double.parseDouble(s));
        }
        return toType(v);
    }

    /**
     * Clamps a value into min..max and snaps it to the nearest step counted from min.
     */
    public Number getClosestValue(Number from) {
        if (from == null) {
            return null;
        }
        double min = minval.doubleValue();
        double max = maxval.doubleValue();
        double step = stepSize == null ? 0 : stepSize.doubleValue();
        double v = Math.max(min, Math.min(max, from.doubleValue()));
        if (step > 0) {
            v = min + Math.round((v - min) / step) * step;
            if (v > max) {
                v -= step;
            }
        }
        if (isFloat()) {
            return (float) v;
        }
        return toType(Math.round(v));
    }

    private Number toType(long v) {
        if (getType() % Param.TYPE_ARRAY == Param.TYPE_INT64) {
            return v;
        }
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConstraintNumberRange) || o.getClass() != getClass()) {
            return false;
        }
        ConstraintNumberRange r = (ConstraintNumberRange) o;
        return r.getType() == getType() && Objects.equals(minval, r.minval) && Objects.equals(maxval, r.maxval)
            && Objects.equals(stepSize, r.stepSize) && Objects.equals(minDisplay, r.minDisplay)
            && Objects.equals(maxDisplay, r.maxDisplay) && realPrecision == r.realPrecision;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), minval, maxval, stepSize);
    }
}
