package com.tallarix.common.oglml.utils;

/**
 * Content that the host may free while hidden and rebuild later.
 */
public interface IUnloadable {

    void unload() throws UnloadableException;

    void reload() throws UnloadableException;

    boolean isUnloaded();

    /** True for content that must never be unloaded. */
    boolean isKeepAlive();
}
