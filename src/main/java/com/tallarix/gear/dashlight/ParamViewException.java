package com.tallarix.gear.dashlight;

/**
 * Thrown when a view for a param cannot be built.
 */
public class ParamViewException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParamViewException(String message) {
        super(message);
    }
}
