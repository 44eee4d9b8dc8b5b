package com.tallarix.common.connection.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap whose lookups fall through to a parent map. Entries put here shadow the parent's;
 * size, values, clear and remove act on the local entries only.
 */
public class HierarchyHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private final transient Map<K, V> parent;
    private final boolean inheritValues;
    private final boolean inheritKeys;

    /**
     * @param parent        the map consulted on a local miss; may be null
     * @param inheritValues whether get/containsKey fall through to the parent
     * @param inheritKeys   whether keySet also lists the parent's keys
     */
    public HierarchyHashMap(Map<K, V> parent, boolean inheritValues, boolean inheritKeys) {
        this.parent = parent;
        this.inheritValues = inheritValues;
        this.inheritKeys = inheritKeys;
    }

    @Override
    public V get(Object key) {
        V v = super.get(key);
        return v == null && inheritValues && parent != null ? parent.get(key) : v;
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key) || (inheritValues && parent != null && parent.containsKey(key));
    }

    /** The local keys, followed by the parent's when keys are inherited (a read-only copy then). */
    @Override
    public Set<K> keySet() {
        if (!inheritKeys || parent == null) {
            return super.keySet();
        }
        Set<K> keys = new LinkedHashSet<>(super.keySet());
        keys.addAll(parent.keySet());
        return Collections.unmodifiableSet(keys);
    }

    /** The number of local entries. */
    public int localSize() {
        return super.size();
    }
}
