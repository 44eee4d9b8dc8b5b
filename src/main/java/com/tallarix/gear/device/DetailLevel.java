package com.tallarix.gear.device;

/**
 * How much of a device's data an observer needs, from least to most.
 */
public enum DetailLevel {
    minimal, subscription, full
}
