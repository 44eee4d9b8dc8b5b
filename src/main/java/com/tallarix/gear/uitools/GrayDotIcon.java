/*
 * Passes DotIcon's SIZE with gray as the first colour and black as the second.
 */
package com.tallarix.gear.uitools;

import com.tallarix.swingbean.ui.DotIcon;

import java.awt.Color;

/** A gray status dot. */
public class GrayDotIcon extends DotIcon {
    public GrayDotIcon() {
        super(SIZE, Color.GRAY, Color.BLACK);
    }
}
