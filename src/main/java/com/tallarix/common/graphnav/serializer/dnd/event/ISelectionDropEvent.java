package com.tallarix.common.graphnav.serializer.dnd.event;

/**
 * The drop behind an edit, passed unchanged to the tag editor providers; null for edits of
 * existing elements and for toolbar inserts.
 */
public interface ISelectionDropEvent {
}
