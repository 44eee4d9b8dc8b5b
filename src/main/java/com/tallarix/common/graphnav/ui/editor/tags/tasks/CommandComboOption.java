package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import javax.swing.Icon;

/**
 * A preset command the task editor offers for insertion into a script. After insertion the
 * placeholder text inside the command, if given, is selected for the user to overwrite.
 */
public class CommandComboOption {
    private final String label, command, description, placeholder;
    private final Icon icon;

    public CommandComboOption(String label, String command, String description, Icon icon, String placeholder) {
        this.label = label;
        this.command = command;
        this.description = description;
        this.icon = icon;
        this.placeholder = placeholder;
    }

    public String getLabel() {
        return label;
    }

    public String getCommand() {
        return command;
    }

    public String getDescription() {
        return description;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public String toString() {
        return label;
    }
}
