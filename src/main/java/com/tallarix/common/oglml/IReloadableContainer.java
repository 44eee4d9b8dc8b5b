package com.tallarix.common.oglml;

/**
 * A component that can rebuild its content in place.
 */
public interface IReloadableContainer {

    /** Rebuilds the content; returns true when this container rebuilt itself. */
    boolean rebuild(RebuildEvent evt) throws OGLMLException;

    /** The object holding this container (usually its Swing parent), or null. */
    Object getParentObject();
}
