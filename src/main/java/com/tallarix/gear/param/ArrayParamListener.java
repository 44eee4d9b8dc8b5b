package com.tallarix.gear.param;

/**
 * Receives element-level value changes of a param; {@link #paramChanged(Param)} is called when all
 * elements may have changed.
 */
public interface ArrayParamListener extends ParamListener
{
    /**
     * @param index the changed element, or -1 when all elements may have changed.
     */
    public void paramChanged(Param<?> param, int index);
}
