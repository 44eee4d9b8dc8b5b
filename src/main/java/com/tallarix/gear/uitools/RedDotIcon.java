/*
 * Passes DotIcon's SIZE with red as the first colour and black as the second.
 */
package com.tallarix.gear.uitools;

import com.tallarix.swingbean.ui.DotIcon;

import java.awt.Color;

/** A red status dot. */
public class RedDotIcon extends DotIcon {
    public RedDotIcon() {
        super(SIZE, Color.RED, Color.BLACK);
    }
}
