package com.tallarix.swingbean;

import javax.swing.JComponent;

/** A loader that shows nothing, so callers never need a null check. */
public class NullLoaderPanel implements ILoaderPanel {
    @Override
    public Object initForPanel(JComponent panel, boolean blockInput) {
        return null;
    }

    @Override
    public boolean isPanelVisible() {
        return false;
    }

    @Override
    public void showLoadProgress(String status) {
    }

    @Override
    public void loadComplete(Object token) {
    }

    @Override
    public void loadComplete() {
    }
}
