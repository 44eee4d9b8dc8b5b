package com.tallarix.gear.param;

/**
 * A float range; its step defaults to 0 (no snapping).
 */
public class ConstraintFloatRange extends ConstraintNumberRange
{
    public ConstraintFloatRange(float min, float max)
    {
        this(min, max, 0f, min, max, 2);
    }

    public ConstraintFloatRange(float min, float max, float step, float minDisplay, float maxDisplay, int precision)
    {
        super(Param.TYPE_FLOAT32, min, max, step, minDisplay, maxDisplay, precision);
    }
}
