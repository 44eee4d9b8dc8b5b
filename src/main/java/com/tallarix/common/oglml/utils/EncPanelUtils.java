package com.tallarix.common.oglml.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks panel/registry streams before parsing: plain XML passes through; anything else (such as
 * an encrypted panel, which is never decoded) is reported as not readable.
 */
public final class EncPanelUtils {

    private static final EncPanelUtils DEFAULT = new EncPanelUtils();

    private EncPanelUtils() {
    }

    public static EncPanelUtils getDefault() {
        return DEFAULT;
    }

    /** Returns a stream of the same content when it is plain XML; throws when it is not. */
    public InputStream initInputStream(InputStream raw) throws IOException {
        BufferedInputStream in = new BufferedInputStream(raw);
        in.mark(8192);
        int b;
        // skip a UTF-8 byte order mark and leading white space
        do {
            b = in.read();
        } while (b == 0xEF || b == 0xBB || b == 0xBF || (b >= 0 && Character.isWhitespace(b)));
        in.reset();
        if (b != '<') {
            in.close();
            throw new IOException("Panel is encrypted or not XML; it cannot be read");
        }
        return in;
    }
}
