package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.device.file.AbstractFileDeviceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The frame connection manager: the frames opened from connection settings, device lookup across
 * them, and the user rights check. Stand-in for a networked frame manager and rights service:
 * a connection of discovery type "file" opens the device files named by its "file" setting
 * (separated by ';') as the slots of a local frame; a connection of type "json" or "ogp" links to
 * the device that another copy of this program shares on the "host" and "port" settings, in the
 * slot of the "slot" setting (default 0), over that wire form ({@link OgpDevice}); user rights,
 * when the system property "urm.rights" names a properties file, map a hardware identifier
 * prefix to the granted rights (comma separated).
 */
public class DashboardSettings {
    public static final String DISCOVERY_FILE = "file";
    public static final String SETTING_FILE = "file";
    public static final String SETTING_NODE_NAME = "node-name";
    public static final String DISCOVERY_JSON = "json";
    public static final String DISCOVERY_OGP = "ogp";
    public static final String SETTING_HOST = "host";
    public static final String SETTING_PORT = "port";
    public static final String SETTING_SLOT = "slot";
    public static final String RIGHTS_PROPERTY = "urm.rights";

    private static final DashboardSettings SINGLETON = new DashboardSettings();

    private final List<GearFrame> frames = new CopyOnWriteArrayList<GearFrame>();
    private Properties rights;

    public static DashboardSettings getFrameConnectionManager() {
        return SINGLETON;
    }

    /** Opens the frame described by the settings and keeps it; throws if it cannot be opened. */
    public void openConnection(ConnectionSettings cs) throws IOException {
        if (DISCOVERY_JSON.equals(cs.getDiscoveryType()) || DISCOVERY_OGP.equals(cs.getDiscoveryType())) {
            openLink(cs);
            return;
        }
        if (!DISCOVERY_FILE.equals(cs.getDiscoveryType())) {
            throw new IOException("Unsupported frame discovery type: " + cs.getDiscoveryType());
        }
        String files = cs.getSetting(SETTING_FILE);
        if (files == null || files.trim().isEmpty()) {
            throw new IOException("No device file given");
        }
        String name = cs.getSetting(SETTING_NODE_NAME);
        GearFrame frame = new GearFrame(name == null || name.isEmpty() ? files : name, cs);
        int slot = 0;
        for (String path : files.split(";")) {
            File f = new File(path.trim());
            AbstractFileDeviceFactory fact = AbstractFileDeviceFactory.getDeviceFactory(f);
            Device d = fact == null || !f.isFile() ? null : fact.createDevice(f);
            if (d == null) {
                throw new IOException("Cannot open device file " + f);
            }
            frame.addDevice(slot++, d);
        }
        frames.add(frame);
    }

    /**
     * The frame is listed before its device comes online, so that contexts waiting for the device
     * find it when it is announced.
     */
    private void openLink(ConnectionSettings cs) throws IOException {
        String host = cs.getSetting(SETTING_HOST);
        String port = cs.getSetting(SETTING_PORT);
        String slot = cs.getSetting(SETTING_SLOT);
        if (host == null || port == null) {
            throw new IOException("A " + cs.getDiscoveryType() + " connection needs a host and a port");
        }
        String name = cs.getSetting(SETTING_NODE_NAME);
        GearFrame frame = new GearFrame(name == null || name.isEmpty() ? host + ":" + port : name, cs);
        frames.add(frame);
        try {
            new OgpDevice(frame, host, Integer.parseInt(port.trim()), slot == null ? 0 : Integer.parseInt(slot.trim()),
                    DISCOVERY_OGP.equals(cs.getDiscoveryType()));
        } catch (IOException | RuntimeException e) {
            frames.remove(frame);
            throw e;
        }
    }

    public Collection<GearFrame> getFrames() {
        return new ArrayList<GearFrame>(frames);
    }

    /** The open device matching the identifier or "frame name/slot", or null. */
    public Device locateDevice(String objectId) {
        if (objectId == null) {
            return null;
        }
        for (GearFrame frame : frames) {
            for (Device d : frame.getDevices().values()) {
                if (!d.isClosed() && (objectId.equals(d.getPrimaryIdentifier()) || d.matchesIdentifier(objectId)
                        || objectId.equals(frame.getPrimaryIdentifier() + "/" + frame.getDevices().getSlot(d)))) {
                    return d;
                }
            }
        }
        return null;
    }

    /** True when a user rights table is in force. */
    public synchronized boolean isURMFound() {
        if (rights == null) {
            rights = new Properties();
            String file = System.getProperty(RIGHTS_PROPERTY);
            if (file != null && !file.isEmpty()) {
                try (InputStream in = new FileInputStream(file)) {
                    rights.load(in);
                } catch (IOException e) {
                    // an unreadable rights table grants nothing
                    rights.setProperty("", "");
                }
            }
        }
        return !rights.isEmpty();
    }

    /**
     * Whether the right is granted for the identifier: the rights of the longest identifier prefix
     * listed apply ("" for all). Without a rights table everything is allowed.
     */
    public synchronized boolean isAllowedAtOrBelow(String hardwareIdentifier, String right) {
        if (!isURMFound()) {
            return true;
        }
        String id = hardwareIdentifier == null ? "" : hardwareIdentifier;
        String best = null;
        for (String key : rights.stringPropertyNames()) {
            if (id.startsWith(key) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        if (best == null) {
            return false;
        }
        for (String r : rights.getProperty(best).split(",")) {
            if (r.trim().equalsIgnoreCase(right)) {
                return true;
            }
        }
        return false;
    }
}
