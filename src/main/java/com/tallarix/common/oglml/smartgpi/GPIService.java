package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.oglml.utils.CloseableGPIListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatches GPI triggers by name to their listeners. Triggers come from the GPI TCP receiver,
 * the VDCP and HTTP trigger servers, or the host.
 */
public class GPIService {
    private final Map<String, List<CloseableGPIListener>> listeners = new LinkedHashMap<>();
    private final Map<String, String> displayNames = new LinkedHashMap<>();

    /** Registers a listener for a trigger name; displayName (may be null) labels it in listings. */
    public synchronized void addGPIListener(String gpi, String displayName, CloseableGPIListener listener) {
        listeners.computeIfAbsent(gpi, k -> new ArrayList<>()).add(listener);
        if (displayName != null || !displayNames.containsKey(gpi)) {
            displayNames.put(gpi, displayName != null ? displayName : gpi);
        }
    }

    public synchronized void removeGPIListener(String gpi, CloseableGPIListener listener) {
        List<CloseableGPIListener> list = listeners.get(gpi);
        if (list != null && list.remove(listener) && list.isEmpty()) {
            listeners.remove(gpi);
            displayNames.remove(gpi);
        }
    }

    /** Returns a snapshot of the registered trigger names mapped to their display names. */
    public synchronized Map<String, String> getTriggers() {
        return new LinkedHashMap<>(displayNames);
    }

    /**
     * Notifies every listener of the event's trigger name, on the calling thread.
     *
     * @return false when no listener is registered for the name
     */
    public boolean fireGPI(GPIEvent event) {
        List<CloseableGPIListener> targets;
        synchronized (this) {
            List<CloseableGPIListener> list = listeners.get(event.getName());
            if (list == null) {
                return false;
            }
            targets = new ArrayList<>(list);
        }
        for (CloseableGPIListener l : targets) {
            l.gpiNotify(event);
        }
        return true;
    }
}
