package com.tallarix.common.oglml;

/**
 * Descriptor of an attribute whose value is picked from a fixed option list. An editable list
 * also accepts typed values; a required one offers no empty choice.
 */
public class ListAttributeDescriptor extends SimpleAttributeDescriptor {
    private final String[] options;
    private final boolean editable, required;

    public ListAttributeDescriptor(String name, String displayName, String helpText, String attributeClass,
                                   String[] options, boolean editable, boolean required, String defaultValue) {
        super(name, displayName, helpText, attributeClass, defaultValue);
        this.options = options;
        this.editable = editable;
        this.required = required;
    }

    public String[] getOptions() {
        return options;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isRequired() {
        return required;
    }
}
