package com.tallarix.common.oglml;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * Told to reveal (state 0) or hide (state 1) the elements with an id.
 */
public interface IRevealListener {

    int STATE_REVEAL = 0;
    int STATE_HIDE = 1;

    /**
     * @param passFocus true if the event is a focus event (the revealed element takes the focus)
     */
    void revealStateChange(IStyledElementContext executionContext, String id, int state, boolean passFocus);
}
