package com.tallarix.common.oglml;

/**
 * A page that runs an action when it closes.
 */
public interface ICloseNotifier {

    /** Action run on close, or null. */
    Runnable getCloseAction();

    void setCloseAction(Runnable closeAction);
}
