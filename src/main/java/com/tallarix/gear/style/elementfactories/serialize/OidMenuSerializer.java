/*
 * Turns a dragged Swing component into a menu element for a drop. serialize climbs from the
 * component through its JComponent parents and deep-copies into the target document the first
 * attached menu or menugroup element it meets, returning null if there is none.
 */
package com.tallarix.gear.style.elementfactories.serialize;

import com.tallarix.common.graphnav.serializer.dnd.IDropSerializer;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Drop serializer for menus: a component built from a menu or menu group element is copied as
 * that element.
 */
public class OidMenuSerializer implements IDropSerializer {
    private static final OidMenuSerializer DEFAULT = new OidMenuSerializer();

    public static OidMenuSerializer getDefault() {
        return DEFAULT;
    }

    public Element serialize(Component dragged, Document doc) {
        // The climb stops at the first ancestor that is not a JComponent, such as a top-level
        // window.
        for (Component c = dragged; c instanceof JComponent; c = c.getParent()) {
            Object xml = ((JComponent) c).getClientProperty("XMLElement");
            if ((xml instanceof Element) && ("menu".equals(((Element) xml).getTagName()) || "menugroup".equals(((Element) xml).getTagName())))
                return (Element) doc.importNode((Element) xml, true);
        }
        return null;
    }
}
