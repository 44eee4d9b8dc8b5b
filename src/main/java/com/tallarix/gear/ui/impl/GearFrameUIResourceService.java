/*
 * Supplies one shared service that maps each gear frame to its own GearFrameUIResources; the base
 * class builds these on first lookup and then follows the frame's change and removal events.
 */
package com.tallarix.gear.ui.impl;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.ui.GearFrameUIResources;
import com.tallarix.gear.ui.IDeviceUIResources;

/**
 * UI resource service implementation for gear frames.
 * 
 */
public class GearFrameUIResourceService extends AbstractUIResourceService<GearFrame> {

    /** Singleton instance. */
    private static volatile GearFrameUIResourceService singleton;

    /**
     * Retrieve the singleton.
     * 
     * @return the singleton instance
     */
    public static GearFrameUIResourceService getSingleton() {
        // Double-checked locking: the volatile field makes the unlocked check see a fully built
        // instance, and the check inside the lock keeps two threads from each creating one.
        if (singleton == null) {
            synchronized (GearFrameUIResourceService.class) {
                if (singleton == null) {
                    singleton = new GearFrameUIResourceService();
                }
            }
        }
        return singleton;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IDeviceUIResources createUIResources(GearFrame d) {
        return new GearFrameUIResources(d);
    }

}
