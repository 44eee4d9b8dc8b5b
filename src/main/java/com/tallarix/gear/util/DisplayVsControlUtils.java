package com.tallarix.gear.util;

/**
 * Maps a real value range (with a decimal precision) onto an integer control range and back,
 * and tells whether a range can be shown as a slider or a spinner.
 */
public class DisplayVsControlUtils {
    /** Largest magnitude at which every step of a double spinner is still exact (2^53). */
    private static final double MAX_EXACT = 9007199254740992.0;
    private final double realMin;
    private final double realMax;
    private final int controlMin;
    private final int controlMax;
    private final int precision;

    public DisplayVsControlUtils(double realMin, double realMax, int controlMin, int controlMax, int precision) {
        this.realMin = realMin;
        this.realMax = realMax;
        this.controlMin = controlMin;
        this.controlMax = controlMax;
        this.precision = precision;
    }

    /** The control position for a real value, clamped to the control range. */
    public double realValueToDisplay(double real) {
        if (realMax == realMin) {
            return controlMin;
        }
        double pos = controlMin + (real - realMin) * (controlMax - controlMin) / (realMax - realMin);
        return Math.max(Math.min(controlMin, controlMax), Math.min(Math.max(controlMin, controlMax), pos));
    }

    /** The real value at a control position, rounded to the precision. */
    public double displayToRealValue(int control) {
        double real = controlMax == controlMin ? realMin
                : realMin + (double) (control - controlMin) * (realMax - realMin) / (controlMax - controlMin);
        double scale = Math.pow(10, Math.max(0, precision));
        return Math.round(real * scale) / scale;
    }

    /** True when the range, counted in precision steps, fits an int slider model. */
    public static boolean canCreateSlider(double max, double min, int precision) {
        double steps = (max - min) * Math.pow(10, Math.max(0, precision));
        return steps > 0 && steps <= Integer.MAX_VALUE;
    }

    /** True when both bounds are exact at the precision, so a spinner can step through them. */
    public static boolean canCreateSpinner(double max, double min, int precision) {
        double scale = Math.pow(10, Math.max(0, precision));
        return max >= min && Math.abs(max) * scale <= MAX_EXACT && Math.abs(min) * scale <= MAX_EXACT;
    }
}
