package com.tallarix.common.oglml;

import java.util.EventObject;

/**
 * Request to rebuild a container or context; the source is whatever asked for the rebuild.
 */
public class RebuildEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public RebuildEvent(Object source) {
        super(source);
    }
}
