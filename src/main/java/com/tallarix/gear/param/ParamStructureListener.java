package com.tallarix.gear.param;

/**
 * Receives non-value changes of a param: "WriteAccess", "Descriptor" and "Choices".
 */
public interface ParamStructureListener
{
    /**
     * @return true when the change was handled successfully.
     */
    public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue);
}
