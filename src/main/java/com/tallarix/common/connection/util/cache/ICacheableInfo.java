package com.tallarix.common.connection.util.cache;

import java.io.IOException;

/**
 * A resource (an HTTP URL or a device external object "eo://...") that a cache may serve.
 */
public interface ICacheableInfo
{
    /**
     * Opens the resource.
     *
     * @param allowCached whether a copy already held by the cache may be returned
     * @return the connection, or null when the resource is not available
     */
    ConnectionInfo attemptConnection(boolean allowCached) throws IOException;
}
