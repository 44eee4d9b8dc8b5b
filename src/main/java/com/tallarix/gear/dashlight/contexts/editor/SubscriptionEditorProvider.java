/*
 * Configures a generic tag editor for "subscription" elements. It has one string attribute, oids,
 * labelled "Parameter OIDs", and no text content.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;

/**
 * Tag editor for subscription elements: the comma-separated OIDs a subscribing context loads.
 */
public class SubscriptionEditorProvider extends GeneralTagEditor {

    public SubscriptionEditorProvider() {
        // Parallel arrays give each attribute's label, name, class and help text; here there is
        // one entry each.
        super("Subscription", "subscription", null, new String[] {"Parameter OIDs"}, new String[] {"oids"},
              new String[] {IAttributeDescriptor.CLASS_STRING}, new String[] {"Comma-separated OIDs to subscribe to, e.g. 0x10,0x20"},
              TextContentType.None);
    }
}
