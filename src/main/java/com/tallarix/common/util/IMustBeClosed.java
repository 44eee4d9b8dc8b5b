package com.tallarix.common.util;

/**
 * Cleanup contract: objects registered with a context (or editor) are closed when it closes.
 */
public interface IMustBeClosed
{
    /** Releases listeners, sockets, threads or other resources held by this object. */
    void close();
}
