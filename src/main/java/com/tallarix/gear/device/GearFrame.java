package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One frame: a connection that holds card devices in slots. The frame controller is the device
 * in slot 0. Stand-in for a networked frame: it holds local devices and reports them online.
 */
public class GearFrame implements IResourceOwner<GearFrame> {
    /** {@link #closeGearFrame(int)} mode bit: close every device of the frame. */
    public static final int CLOSE_DEVICES = 1;
    /** {@link #closeGearFrame(int)} mode bit: first save the unsaved data of file devices. */
    public static final int SAVE_DEVICES = 2;

    private final String name;
    private final ConnectionSettings settings;
    private final DeviceTable devices = new DeviceTable();
    private final List<IResourceOwnerListener<GearFrame>> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;

    public GearFrame(String name, ConnectionSettings settings) {
        this.name = name;
        this.settings = settings;
    }

    /**
     * Puts the device in the slot and makes this its frame.
     */
    public void addDevice(int slot, Device d) {
        devices.put(slot, d);
        d.setFrame(this);
    }

    public boolean isOnline() {
        return online;
    }

    public String getStatusText() {
        return online ? "Online" : "Offline";
    }

    public String getPrimaryIdentifier() {
        return name;
    }

    public DeviceTable getDevices() {
        return devices;
    }

    public Device getDevice(int slot) {
        return devices.get(slot);
    }

    /**
     * The param of the frame controller (slot 0), or null.
     */
    public Param<?> getFrameControllerParam(ObjectID oid) {
        Device controller = devices.get(0);
        return controller == null ? null : controller.getParam(oid);
    }

    /**
     * Takes the frame offline; mode is a sum of {@link #CLOSE_DEVICES} and {@link #SAVE_DEVICES}.
     */
    public void closeGearFrame(int mode) {
        for (Device d : devices.values()) {
            if ((mode & SAVE_DEVICES) != 0 && d instanceof XMLDevice && ((XMLDevice) d).isDirty()) {
                ((XMLDevice) d).save();
            }
            if ((mode & CLOSE_DEVICES) != 0) {
                d.close();
            }
        }
        online = false;
        for (IResourceOwnerListener<GearFrame> l : listeners) {
            l.resourceRemoved(this);
        }
    }

    public ConnectionSettings getConnectionSettings() {
        return settings;
    }

    @Override
    public void addResourceOwnerListener(IResourceOwnerListener<GearFrame> l) {
        listeners.add(l);
    }

    @Override
    public void removeResourceOwnerListener(IResourceOwnerListener<GearFrame> l) {
        listeners.remove(l);
    }

    @Override
    public String toString() {
        return name;
    }
}
