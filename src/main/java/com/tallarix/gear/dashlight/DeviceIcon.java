/*
 * Paints a 12-pixel status dot whose colour comes from a Device's online flag and alarm status.
 * update recomputes the colour and must be called again whenever the state changes; painting only
 * reads the last colour.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Tab icon of a device page: a dot coloured by the device state (grey offline, then green,
 * yellow or red by alarm status). update re-reads the state.
 */
public class DeviceIcon implements Icon {
    private static final int SIZE = 12;

    private final Device device;
    /**
     * volatile because update may run on a different thread from paintIcon.
     */
    private volatile Color color = Color.GRAY;

    public DeviceIcon(Device device) {
        this.device = device;
        update();
    }

    public void update() {
        if (device == null || !device.isOnline()) {
            color = Color.GRAY;
            return;
        }
        int status = device.getAlarmStatus();
        // Status 0 gives darker green, 1 gives yellow, and any other value gives red.
        color = status == 0 ? Color.GREEN.darker() : status == 1 ? Color.YELLOW : Color.RED;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Draws on a copy of the Graphics so the antialiasing hint and colours do not leak into
        // the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // Width and height are SIZE - 1 because drawOval covers w + 1 pixels, so the outline stays
        // inside the 12x12 bounds.
        g2.fillOval(x, y, SIZE - 1, SIZE - 1);
        g2.setColor(Color.BLACK);
        g2.drawOval(x, y, SIZE - 1, SIZE - 1);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
