package com.tallarix.common.oglml;

/**
 * Describes one editable tag attribute. The class string is one of the CLASS_* value-type codes,
 * optionally followed by ":min:max" (for example CLASS_INT + ":0x0:0xFFFF").
 */
public interface IAttributeDescriptor {
    String CLASS_STRING = "java.lang.String";
    String CLASS_INT = "java.lang.Integer";
    String CLASS_BOOLEAN = "java.lang.Boolean";
    String CLASS_URI = "java.net.URI";

    /** The attribute's name in the element. */
    String getName();

    String getDisplayName();

    /** May be null. */
    String getHelpText();

    String getAttributeClass();

    /** Used when the element has no value; may be null. */
    String getDefaultValue();
}
