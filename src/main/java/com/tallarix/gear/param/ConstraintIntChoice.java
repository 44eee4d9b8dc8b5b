package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

import java.util.Arrays;

/**
 * An ordered list of (int value, name) choices.
 */
public class ConstraintIntChoice extends ConstraintNumber {
    private final NamedChoice[] choices;

    public ConstraintIntChoice(NamedChoice[] choices) {
        super(Param.TYPE_INT32);
        this.choices = choices.clone();
    }

    public ConstraintIntChoice(int[] values, String[] names) {
        super(Param.TYPE_INT32);
        choices = new NamedChoice[values.length];
        for (int i = 0; i < values.length; i++) {
            choices[i] = new NamedChoice(values[i], names[i]);
        }
    }

    public NamedChoice[] getChoices() {
        return choices.clone();
    }

    public int getChoiceCount() {
        return choices.length;
    }

    /** True when both hold the same values with the same names in the same order. */
    public boolean isSameChoices(ConstraintIntChoice other) {
        if (other == null || other.choices.length != choices.length) {
            return false;
        }
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].getValue() != other.choices[i].getValue()
                || !String.valueOf(choices[i].getName()).equals(String.valueOf(other.choices[i].getName()))) {
                return false;
            }
        }
        return true;
    }

    /** The name of the choice with this value, or null if there is none. */
    public String getStringOf(Number value) {
        if (value != null) {
            for (NamedChoice c : choices) {
                if (c.getValue() == value.intValue()) {
                    return c.getName();
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstraintIntChoice && isSameChoices((ConstraintIntChoice) o);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(choices);
    }
}
