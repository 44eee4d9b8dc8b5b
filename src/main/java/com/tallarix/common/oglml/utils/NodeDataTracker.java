package com.tallarix.common.oglml.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Attaches runtime objects (for example the widget built from an element) to DOM nodes; one
 * tracker per document, nothing kept alive by it.
 */
public final class NodeDataTracker {

    private static final Map<Document, NodeDataTracker> TRACKERS = new WeakHashMap<>();

    private final Map<Node, Map<String, Object>> data = new WeakHashMap<>();

    private NodeDataTracker() {
    }

    /** The tracker of the node's document. */
    public static synchronized NodeDataTracker getNodeDataTracker(Node node) {
        Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
        return TRACKERS.computeIfAbsent(doc, d -> new NodeDataTracker());
    }

    /** Stores the value under the key; null removes it. */
    public synchronized void setUserData(Node node, String key, Object value) {
        if (value == null) {
            Map<String, Object> m = data.get(node);
            if (m != null && m.remove(key) != null && m.isEmpty()) {
                data.remove(node);
            }
        } else {
            data.computeIfAbsent(node, n -> new HashMap<>()).put(key, value);
        }
    }

    public synchronized Object getUserData(Node node, String key) {
        Map<String, Object> m = data.get(node);
        return m == null ? null : m.get(key);
    }
}
