package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

/**
 * A validating fixer whose dirty state is the shared bean of the whole edit; it is always valid.
 */
public abstract class AbstractValidatingReplacementFixer implements IValidatingReplacementFixer {
    private final SimpleDirtyStateBean dirtyState;

    protected AbstractValidatingReplacementFixer(SimpleDirtyStateBean dirtyState) {
        this.dirtyState = dirtyState;
    }

    public boolean isDirty() {
        return dirtyState.isDirty();
    }

    public void markDirty() {
        dirtyState.markDirty();
    }

    public void markClean() {
        dirtyState.markClean();
    }

    public String getStateMessage() {
        return null;
    }
}
