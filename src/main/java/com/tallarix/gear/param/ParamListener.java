package com.tallarix.gear.param;

/**
 * Receives value changes of a param.
 */
public interface ParamListener
{
    public void paramChanged(Param<?> param);
}
