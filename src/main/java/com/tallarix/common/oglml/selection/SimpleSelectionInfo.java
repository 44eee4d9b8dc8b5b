/*
 * Holds one node of a selection-state tree: child infos are kept by key in a hash map, with an
 * optional value beside them, and isEmpty lets a caller drop a node that carries neither.
 */
package com.tallarix.common.oglml.selection;

import java.util.HashMap;
import java.util.Map;

/**
 * Map-backed selection info with an optional value.
 */
public class SimpleSelectionInfo implements ISelectionInfo {

    private final Map<String, ISelectionInfo> children = new HashMap<>();
    private Object value;

    public SimpleSelectionInfo() {
    }

    public SimpleSelectionInfo(Object value) {
        this.value = value;
    }

    public void put(String key, ISelectionInfo info) {
        children.put(key, info);
    }

    @Override
    public ISelectionInfo get(String key) {
        return children.get(key);
    }

    @Override
    public Object getValue() {
        return value;
    }

    public boolean isEmpty() {
        return children.isEmpty() && value == null;
    }
}
