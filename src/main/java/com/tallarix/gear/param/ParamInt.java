package com.tallarix.gear.param;

/**
 * An integer param (int16 or int32 types); elements are Integer.
 */
public class ParamInt extends ParamNumber
{
    public ParamInt(ParamOwner owner, ObjectID oid, String name, int type, Number[] value, ConstraintNumber constraint)
    {
        super(owner, oid, name, type, value, constraint, 0);
    }
}
