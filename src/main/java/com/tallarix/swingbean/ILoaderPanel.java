package com.tallarix.swingbean;

import javax.swing.JComponent;

/** The loading overlay of a page: shown over a panel while it is (re)built. */
public interface ILoaderPanel {
    /** Shows the loader over the panel and returns a token naming this load. */
    Object initForPanel(JComponent panel, boolean blockInput);

    boolean isPanelVisible();

    void showLoadProgress(String status);

    /** Ends the load named by the token; a stale token is ignored. */
    void loadComplete(Object token);

    /** Ends any load. */
    void loadComplete();
}
