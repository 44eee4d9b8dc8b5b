/*
 * Holds (string value, display name) pairs for a string param; getStringOf turns a stored value
 * into its display name, and Param.replaceConstraint reports a swap between this and another
 * choice constraint as "Choices".
 */
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

import java.util.Arrays;

/**
 * (string value, display name) choices for string params.
 */
public class ConstraintStringStringChoice extends Constraint {
    private final NamedChoice[] choices;

    public ConstraintStringStringChoice(String[] values, String[] names) {
        super(Param.TYPE_STRING);
        choices = new NamedChoice[values.length];
        // names needs at least values.length entries, or this throws
        // ArrayIndexOutOfBoundsException; any extra names are ignored.
        for (int i = 0; i < values.length; i++) {
            choices[i] = new NamedChoice(values[i], names[i]);
        }
    }

    public NamedChoice[] getChoices() {
        return choices.clone();
    }

    /** The display name of this value, or null if it is not a choice. */
    public String getStringOf(String value) {
        for (NamedChoice c : choices) {
            // The first matching choice wins; a null value matches none, since equals(null) is
            // false.
            if (c.getValueString().equals(value)) {
                return c.getName();
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConstraintStringStringChoice)) {
            return false;
        }
        NamedChoice[] other = ((ConstraintStringStringChoice) o).choices;
        if (other.length != choices.length) {
            return false;
        }
        for (int i = 0; i < choices.length; i++) {
            // Names are checked in addition to NamedChoice.equals, through String.valueOf so that
            // null names compare without throwing.
            if (!choices[i].equals(other[i]) || !String.valueOf(choices[i].getName()).equals(String.valueOf(other[i].getName()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(choices);
    }
}
