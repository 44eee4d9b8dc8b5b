package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Widget descriptors by id and version, with a parent registry consulted when a lookup misses.
 */
public class WidgetRegistry {
    private final Map<String, List<WidgetDescriptor>> descriptors = new LinkedHashMap<String, List<WidgetDescriptor>>();
    private volatile WidgetRegistry parent;

    public WidgetRegistry() {
    }

    protected void setParentRegistry(WidgetRegistry parent) {
        this.parent = parent == this ? null : parent;
    }

    /** The newest registered version of the widget, here or in the parent; null if none. */
    public WidgetDescriptor getWidgetDescriptor(String widgetID) {
        return getWidgetDescriptor(widgetID, null);
    }

    /** The given version (null for the newest) of the widget, here or in the parent. */
    public WidgetDescriptor getWidgetDescriptor(String widgetID, String version) {
        synchronized (descriptors) {
            List<WidgetDescriptor> list = descriptors.get(widgetID);
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (version == null || version.equals(list.get(i).getVersion())) {
                        return list.get(i);
                    }
                }
            }
        }
        WidgetRegistry p = parent;
        return p == null ? null : p.getWidgetDescriptor(widgetID, version);
    }

    /**
     * The newest version of every widget here and in the parents that can be used in ctx, plus
     * the application-wide ones when includeGenerics is set; nearer registries win.
     */
    public WidgetDescriptor[] getAvailableWidgets(IStyledElementContext ctx, boolean includeGenerics) {
        Map<String, WidgetDescriptor> found = new LinkedHashMap<String, WidgetDescriptor>();
        for (WidgetRegistry r = this; r != null; r = r.parent) {
            r.collect(found);
        }
        WidgetRegistry global = GlobalWidgetRegistry.getSharedRegistry();
        if (includeGenerics && global != this) {
            global.collect(found);
        }
        List<WidgetDescriptor> result = new ArrayList<WidgetDescriptor>();
        for (WidgetDescriptor d : found.values()) {
            if (d.getStructType() == null || d.getAvailableParams(ctx) != null) {
                result.add(d);
            }
        }
        return result.toArray(new WidgetDescriptor[result.size()]);
    }

    private void collect(Map<String, WidgetDescriptor> found) {
        synchronized (descriptors) {
            for (Map.Entry<String, List<WidgetDescriptor>> e : descriptors.entrySet()) {
                if (!found.containsKey(e.getKey()) && !e.getValue().isEmpty()) {
                    found.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
                }
            }
        }
    }

    public void clearRegistry() {
        synchronized (descriptors) {
            descriptors.clear();
        }
    }

    /** Adds descriptors; one with the id and version of an existing one replaces it. */
    public void registerDescriptors(WidgetDescriptor[] toAdd) {
        if (toAdd == null) {
            return;
        }
        synchronized (descriptors) {
            for (WidgetDescriptor d : toAdd) {
                List<WidgetDescriptor> list = descriptors.computeIfAbsent(d.getWidgetID(), k -> new ArrayList<WidgetDescriptor>());
                list.removeIf(old -> d.getVersion().equals(old.getVersion()));
                list.add(d);
                list.sort((a, b) -> compareVersions(a.getVersion(), b.getVersion()));
            }
        }
    }

    /** Compares dotted versions numerically where possible ("1.10" after "1.9"). */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
