package com.tallarix.common.util;

/**
 * A choice: a value (an int, or a string for string-choice constraints) with a display name.
 * Two choices are equal when their values are; an Integer equal to the value matches too.
 */
public class NamedChoice {
    private final int value;
    private final String valueString;
    private final String name;

    public NamedChoice(int value, String name) {
        this.value = value;
        this.valueString = Integer.toString(value);
        this.name = name;
    }

    /** A string-valued choice; getValue() gives the string's integer reading, or 0. */
    public NamedChoice(String value, String name) {
        int v = 0;
        try {
            v = value == null ? 0 : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            // not numeric: the int value stays 0
        }
        this.value = v;
        this.valueString = value == null ? "" : value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getValueString() {
        return valueString;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NamedChoice) {
            return valueString.equals(((NamedChoice) o).valueString);
        }
        return o instanceof Integer && valueString.equals(o.toString());
    }

    @Override
    public int hashCode() {
        return valueString.hashCode();
    }

    /** The display text. */
    @Override
    public String toString() {
        return name;
    }
}
