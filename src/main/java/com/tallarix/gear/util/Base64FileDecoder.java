package com.tallarix.gear.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Decodes base64 text (optionally gzipped) to a byte-per-char ISO-8859-1 string, the inverse of
 * {@link Base64FileEncoder#encode(String, boolean)}; binary content survives the round trip.
 */
public class Base64FileDecoder {
    /** Line breaks and other whitespace in the text are ignored. */
    public String decode(String base64, boolean gzipped) throws IOException {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Invalid base64 content", e);
        }
        if (gzipped) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                data = in.readAllBytes();
            }
        }
        return new String(data, StandardCharsets.ISO_8859_1);
    }
}
