package com.tallarix.common.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Resolves paths against a context's document location: the URL under "widgeturl" (inside a
 * widget) or else "srcurl" (the layout's source), both inherited from parent contexts.
 */
public final class ContextUtils {
    private ContextUtils() {
    }

    /** Returns the context's base URL, or null when it has none. */
    private static URL getBase(ISimpleContext ctx) {
        if (ctx == null) {
            return null;
        }
        Object base = ctx.getAttribute("widgeturl");
        if (!(base instanceof URL)) {
            base = ctx.getAttribute("srcurl");
        }
        return base instanceof URL ? (URL) base : null;
    }

    /**
     * Resolves the path (relative, absolute URL, or absolute file path) to a URL. Returns null
     * for a null path, or a relative path when the context has no location.
     */
    public static URL getFromPath(ISimpleContext ctx, String path) throws MalformedURLException {
        if (path == null) {
            return null;
        }
        File f = new File(path);
        // A drive-letter path ("C:\...") would otherwise parse as a URL with protocol "c".
        if (f.isAbsolute()) {
            return f.toURI().toURL();
        }
        URL base = getBase(ctx);
        if (base != null) {
            return new URL(base, path);
        }
        return path.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(path) : null;
    }

    /**
     * Returns the path as a file, relative to the context's folder when the context was loaded
     * from a file; "." gives that folder. Null when it does not name a local file. The file may
     * not exist.
     */
    public static File getAsFile(ISimpleContext ctx, String path) {
        try {
            URL url = getFromPath(ctx, path);
            if (url != null && "file".equals(url.getProtocol())) {
                try {
                    return new File(url.toURI());
                }
                catch (URISyntaxException e) {
                    // unencoded characters such as spaces: take the path as it is
                    return new File(url.getPath());
                }
            }
        }
        catch (MalformedURLException | IllegalArgumentException e) {
            // not a local file
        }
        return null;
    }
}
