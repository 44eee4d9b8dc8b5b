package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;

import org.w3c.dom.Element;

/**
 * Edits the subscriptions flag of an opengear context element that names a device: when true,
 * the context loads only the params its subscription tags ask for.
 */
public class SubscriptionTagEditor extends GeneralTagEditor {

    public SubscriptionTagEditor() {
        super("Data Subscriptions", null, null, new String[] {"Subscribe to Listed Parameters Only"}, new String[] {"subscriptions"},
              new String[] {IAttributeDescriptor.CLASS_BOOLEAN},
              new String[] {"Load only the parameters named by subscription tags instead of every parameter of the device"},
              TextContentType.None);
    }

    @Override
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        Element e = editor.getExistingElement();
        return (e != null) && "opengear".equals(e.getAttribute("contexttype")) && e.hasAttribute("objectid");
    }
}
