/*
 * Holds one attribute description in immutable fields, set once by the constructor and returned
 * unchanged by the IAttributeDescriptor getters; ListAttributeDescriptor extends it with
 * option-list settings.
 */
package com.tallarix.common.oglml;

/**
 * Descriptor of one attribute: name, label, optional help text, value class and default.
 */
public class SimpleAttributeDescriptor implements IAttributeDescriptor {
    /**
     * Stored as given, without checks; helpText and defaultValue may be null, and attributeClass
     * may carry a min:max suffix.
     */
    private final String name, displayName, helpText, attributeClass, defaultValue;

    public SimpleAttributeDescriptor(String name, String displayName, String helpText, String attributeClass,
                                     String defaultValue) {
        this.name = name;
        this.displayName = displayName;
        this.helpText = helpText;
        this.attributeClass = attributeClass;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHelpText() {
        return helpText;
    }

    public String getAttributeClass() {
        return attributeClass;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
