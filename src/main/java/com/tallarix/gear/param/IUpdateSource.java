package com.tallarix.gear.param;

/**
 * Marks whoever caused a param value update (a device, a param owner, a UI element).
 */
public interface IUpdateSource
{
}
