package com.tallarix.gear.device;

import com.tallarix.gear.param.OidMenu;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One menu group of a device: status (0), config (1) or extra (2). A group without menus is
 * hidden.
 */
public class DeviceMenu implements Iterable<OidMenu> {
    private final List<OidMenu> menus = new CopyOnWriteArrayList<>();

    public void add(OidMenu menu) {
        menus.add(menu);
    }

    @Override
    public Iterator<OidMenu> iterator() {
        return menus.iterator();
    }

    public boolean isHidden() {
        return menus.isEmpty();
    }
}
