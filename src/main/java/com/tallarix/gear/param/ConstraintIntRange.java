/*
 * An int32 range whose display bounds default to its real bounds, with precision 0.
 */
package com.tallarix.gear.param;

/**
 * An int32 range.
 */
public class ConstraintIntRange extends ConstraintNumberRange
{
    public ConstraintIntRange(int min, int max)
    {
        // Step 1 makes getClosestValue snap values to whole numbers counted from min.
        this(min, max, 1, min, max);
    }

    public ConstraintIntRange(int min, int max, int step, int minDisplay, int maxDisplay)
    {
        super(Param.TYPE_INT32, min, max, step, minDisplay, maxDisplay, 0);
    }
}
