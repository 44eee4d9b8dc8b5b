package com.tallarix.gear.param;

import java.util.Collections;
import java.util.List;

/**
 * One device menu: a named page of params, optionally with its own (e.g. OGLML) layout. Ids below
 * 256 mark status menus.
 */
public class OidMenu {
    private final int menuID;
    private final int staticMenuID;
    private final String name;
    private final List<ObjectID> oids;
    private final boolean readOnly;
    private final boolean rightsLocked;
    private final String rawLayoutData;

    /**
     * @param rightsLocked whether user rights lock the params viewed through the menu.
     * @param rawLayoutData the menu's own layout (URL or OGLML), or null for a standard page.
     */
    public OidMenu(int menuID, int staticMenuID, String name, List<ObjectID> oids, boolean readOnly,
                   boolean rightsLocked, String rawLayoutData) {
        this.menuID = menuID;
        this.staticMenuID = staticMenuID;
        this.name = name;
        this.oids = oids == null ? Collections.<ObjectID>emptyList() : Collections.unmodifiableList(oids);
        this.readOnly = readOnly;
        this.rightsLocked = rightsLocked;
        this.rawLayoutData = rawLayoutData;
    }

    public int getMenuID() {
        return menuID;
    }

    public int getStaticMenuID() {
        return staticMenuID;
    }

    public String getName() {
        return name;
    }

    /** The OIDs of the params on this menu, in display order. */
    public List<ObjectID> getOids() {
        return oids;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** True when the menu is rights-locked: then every param viewed through it is locked. */
    public boolean isRightsLocked(Param<?> p) {
        return rightsLocked && p != null;
    }

    public String getRawLayoutData() {
        return rawLayoutData;
    }

    @Override
    public String toString() {
        return name;
    }
}
