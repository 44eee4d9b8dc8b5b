package com.tallarix.gear.param;

/**
 * Numeric constraint meaning "no range given": the full range of the param type applies.
 */
public class ConstraintNumberNull extends ConstraintNumber {
    public ConstraintNumberNull(int type) {
        super(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstraintNumberNull && ((ConstraintNumberNull) o).getType() == getType();
    }

    @Override
    public int hashCode() {
        return getType();
    }
}
