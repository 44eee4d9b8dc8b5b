/*
 * Lists the allowed values of a string param; two are equal when they hold the same strings in the
 * same order.
 */
package com.tallarix.gear.param;

import java.util.Arrays;

/**
 * A list of allowed string values.
 */
public class ConstraintStringChoice extends Constraint {
    private final String[] choices;

    public ConstraintStringChoice(String[] choices) {
        super(Param.TYPE_STRING);
        // The array is cloned on the way in and out, so callers cannot alter the list after
        // construction.
        this.choices = choices.clone();
    }

    public String[] getChoices() {
        return choices.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstraintStringChoice && Arrays.equals(choices, ((ConstraintStringChoice) o).choices);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(choices);
    }
}
