package com.tallarix.swingbean.dialog;

/**
 * A dirty flag shared by the parts of one edit; it starts clean.
 */
public class SimpleDirtyStateBean {
    private boolean dirty;

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    public void markClean() {
        dirty = false;
    }
}
