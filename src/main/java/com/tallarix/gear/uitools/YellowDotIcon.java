/*
 * Passes DotIcon's SIZE with yellow as the first colour and black as the second.
 */
package com.tallarix.gear.uitools;

import com.tallarix.swingbean.ui.DotIcon;

import java.awt.Color;

/** A yellow status dot. */
public class YellowDotIcon extends DotIcon {
    public YellowDotIcon() {
        super(SIZE, Color.YELLOW, Color.BLACK);
    }
}
