package com.tallarix.common.oglml.smartgpi;

/**
 * One GPI trigger ("GPI [trigger]:[state]"): the trigger name and its state (null when none was
 * given). Tasks fired by the trigger see it as {@code event}.
 */
public class GPIEvent {
    private final String name;
    private final String state;

    public GPIEvent(String name, String state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "GPI " + name + (state == null ? "" : ":" + state);
    }
}
