package com.tallarix.gear.param;

/**
 * Common base of numeric constraints.
 */
public abstract class ConstraintNumber extends Constraint
{
    protected ConstraintNumber(int type)
    {
        super(type);
    }
}
