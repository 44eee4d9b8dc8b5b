package com.tallarix.gear.uitools.format;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.format.swing.ExtensibleControlFormatter;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;

import java.awt.Component;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Handles the icon format command {@code i:eo://<hex oid>}: the image held in that external object
 * of the device becomes the icon of a label or button. Loaded icons are kept per object id.
 */
public class IconEOSubFormatter implements ExtensibleControlFormatter.ISubFormatter<Component> {
    private static final String PREFIX = "i:eo://";
    private final Device device;
    private final Map<Integer, ImageIcon> icons = new ConcurrentHashMap<Integer, ImageIcon>();

    public IconEOSubFormatter(Device device) {
        this.device = device;
    }

    @Override
    public boolean applyCommand(GenericControlFormatter<Component> formatter, String command, Component control) {
        if (!command.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return false;
        }
        ImageIcon icon;
        try {
            int oid = Integer.parseUnsignedInt(command.substring(PREFIX.length()).trim(), 16);
            icon = icons.get(oid);
            if (icon == null) {
                ExternalObject eo = device.getExternalObject(oid, true);
                byte[] bytes = eo == null ? null : eo.getBytes(false);
                if (bytes == null) {
                    return true;
                }
                icon = new ImageIcon(bytes);
                icons.put(oid, icon);
            }
        } catch (Exception e) {
            // A bad id or an unreadable object leaves the control without an icon.
            return true;
        }
        if (control instanceof JLabel) {
            ((JLabel) control).setIcon(icon);
        } else if (control instanceof AbstractButton) {
            ((AbstractButton) control).setIcon(icon);
        }
        return true;
    }
}
