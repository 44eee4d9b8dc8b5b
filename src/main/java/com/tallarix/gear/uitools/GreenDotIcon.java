/*
 * Passes DotIcon's SIZE with green as the first colour and black as the second.
 */
package com.tallarix.gear.uitools;

import com.tallarix.swingbean.ui.DotIcon;

import java.awt.Color;

/** A green status dot. */
public class GreenDotIcon extends DotIcon {
    public GreenDotIcon() {
        super(SIZE, Color.GREEN, Color.BLACK);
    }
}
