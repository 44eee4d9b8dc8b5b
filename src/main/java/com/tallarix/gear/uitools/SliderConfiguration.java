/*
 * Holds the slider display kinds and the "w." widget property keys. SLIDER_PROPS gathers all seven
 * keys in one array, so a key added as a constant reaches code that reads the array only if it is
 * also added there.
 */
package com.tallarix.gear.uitools;

/** Slider looks and the widget config keys read by the choice slider. */
public class SliderConfiguration {
    /**
     * TouchWheel corresponds to the rotary EntryFieldTouchWheel control.
     */
    public enum SliderType { HorizontalSlider, VerticalSlider, Spinner, HorizontalSliderNoLabel, VerticalSliderNoLabel, TouchWheel, FaderBar }

    public static final String PROP_NO_TICKS = "w.noticks";
    public static final String PROP_JUMP_TO_CLICK = "w.jumptoclick";
    public static final String PROP_FILL_COLOR = "w.fillcolor";
    public static final String PROP_FILL_ANCHOR = "w.fillanchor";
    public static final String PROP_THUMB_COLOR = "w.thumbcolor";
    public static final String PROP_ZERO = "w.zero";
    public static final String PROP_LOOP = "w.loop";

    public static final String[] SLIDER_PROPS = { PROP_NO_TICKS, PROP_JUMP_TO_CLICK, PROP_FILL_COLOR, PROP_FILL_ANCHOR,
            PROP_THUMB_COLOR, PROP_ZERO, PROP_LOOP };
}
