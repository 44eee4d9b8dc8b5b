package com.tallarix.gear.datasafe;

/**
 * Marks a device whose parameters the user may add or edit.
 */
public interface ISaveableDevice {
}
