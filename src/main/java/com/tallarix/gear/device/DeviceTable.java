package com.tallarix.gear.device;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The devices of a frame by slot number.
 */
public class DeviceTable {
    private final ConcurrentSkipListMap<Integer, Device> slots = new ConcurrentSkipListMap<>();

    /**
     * The device in the slot, or null.
     */
    public Device get(int slot) {
        return slots.get(slot);
    }

    public void put(int slot, Device d) {
        slots.put(slot, d);
    }

    /**
     * The slot of the device, or -1.
     */
    public int getSlot(Device d) {
        return slots.entrySet().stream().filter(e -> e.getValue() == d).mapToInt(e -> e.getKey()).findFirst().orElse(-1);
    }

    public Collection<Device> values() {
        return slots.values();
    }
}
