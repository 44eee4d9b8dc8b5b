package com.tallarix.gear.param;

/**
 * Base of every param value constraint. Its type is the data type code of the values it
 * constrains (see the TYPE_ constants of {@link Param}).
 */
public abstract class Constraint
{
    private final int type;

    protected Constraint(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
