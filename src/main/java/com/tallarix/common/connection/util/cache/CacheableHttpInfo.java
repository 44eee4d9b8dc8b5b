package com.tallarix.common.connection.util.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A resource fetched by URL (normally HTTP from a device's web server). The content of the last
 * successful fetch is kept and served again when a cached copy is allowed.
 */
public class CacheableHttpInfo implements ICacheableInfo {
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private final URL url;
    private byte[] cached;

    public CacheableHttpInfo(URL url) {
        this.url = url;
    }

    @Override
    public ConnectionInfo attemptConnection(boolean allowCached) throws IOException {
        return attemptConnection(DEFAULT_TIMEOUT_MS, allowCached);
    }

    /**
     * Fetches the resource with the given connect and read timeout. Returns null when the server
     * answers with an HTTP error status.
     */
    public ConnectionInfo attemptConnection(int timeoutMs, boolean allowCached) throws IOException {
        byte[] data;
        synchronized (this) {
            data = allowCached ? cached : null;
        }
        if (data == null) {
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() >= 400) {
                ((HttpURLConnection) conn).disconnect();
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                data = in.readAllBytes();
            }
            synchronized (this) {
                cached = data;
            }
        }
        return new ConnectionInfo(new ByteArrayInputStream(data));
    }
}
