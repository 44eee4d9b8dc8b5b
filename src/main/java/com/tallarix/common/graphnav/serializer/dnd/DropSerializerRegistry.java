/*
 * Holds drop serializers in registration order and asks each in turn to turn a dragged component
 * into an element.
 */
package com.tallarix.common.graphnav.serializer.dnd;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Per-context list of drop serializers; the first one that handles a dragged component wins.
 */
public class DropSerializerRegistry {
    private final List<IDropSerializer> serializers = new ArrayList<>();

    public void registerSerializer(IDropSerializer s) {
        // contains uses equals, so a repeated registration keeps one entry at its first position.
        if (!serializers.contains(s))
            serializers.add(s);
    }

    public Element serialize(Component dragged, Document doc) {
        for (IDropSerializer s : serializers) {
            Element e = s.serialize(dragged, doc);
            if (e != null)
                return e;
        }
        // Reached when the list is empty or every serializer returns null.
        return null;
    }
}
