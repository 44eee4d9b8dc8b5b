package com.tallarix.gear.device.file;

import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of factories that open a device file as a {@link XMLDevice}. A factory registers
 * itself when constructed and handles files by extension.
 */
public abstract class AbstractFileDeviceFactory {
    private static final Logger logger = LoggerFactory.getLogger(AbstractFileDeviceFactory.class);
    private static final List<AbstractFileDeviceFactory> factories = new CopyOnWriteArrayList<>();

    private final String[] extensions;

    protected AbstractFileDeviceFactory(String... extensions) {
        this.extensions = extensions;
        factories.removeIf(f -> f.getClass() == getClass());
        factories.add(this);
    }

    /**
     * The factory that handles the file, or null.
     */
    public static AbstractFileDeviceFactory getDeviceFactory(File f) {
        String name = f.getName().toLowerCase();
        for (AbstractFileDeviceFactory factory : factories) {
            for (String ext : factory.extensions) {
                if (name.endsWith(ext)) {
                    return factory;
                }
            }
        }
        return null;
    }

    /**
     * The device held in the file, online and initialized; null when the file cannot be read.
     */
    public Device createDevice(File f) {
        try {
            return new XMLDevice(f);
        } catch (IOException e) {
            logger.error("Cannot open device file {}", f, e);
            return null;
        }
    }
}
