package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;

/** An entry field that can take a new number range in place. */
public interface IUpdatableRangeUI {
    /** Returns true when applied (or scheduled on the EDT), false to ask for a rebuild. */
    boolean updateRangeData(ConstraintNumberRange constraint, Number currentValue, String[] labelOverrides);
}
