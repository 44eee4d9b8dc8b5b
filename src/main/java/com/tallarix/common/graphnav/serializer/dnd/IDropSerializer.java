package com.tallarix.common.graphnav.serializer.dnd;

import java.awt.Component;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns a dragged page component into the OGLML element that recreates it where it is dropped.
 */
public interface IDropSerializer {
    /**
     * Returns a new element (created in doc, not parented) for the component, or null when this
     * serializer does not handle it.
     */
    Element serialize(Component dragged, Document doc);
}
