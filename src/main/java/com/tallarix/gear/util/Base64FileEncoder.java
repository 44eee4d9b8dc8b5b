package com.tallarix.gear.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * Encodes content as single-line base64 text, optionally gzipped first, for an embedded
 * {@code <eo encoding="base64" zip="...">} element.
 */
public class Base64FileEncoder {
    /** Encodes the content read from the URL; null for a null URL. */
    public String encode(URL source, boolean gzip) throws IOException {
        if (source == null) {
            return null;
        }
        try (InputStream in = source.openStream()) {
            return encode(in.readAllBytes(), gzip);
        }
    }

    /** Encodes a byte-per-char ISO-8859-1 string (as made by {@link Base64FileDecoder}); null stays null. */
    public String encode(String content, boolean gzip) throws IOException {
        return content == null ? null : encode(content.getBytes(StandardCharsets.ISO_8859_1), gzip);
    }

    private String encode(byte[] data, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(bos)) {
                out.write(data);
            }
            data = bos.toByteArray();
        }
        return Base64.getEncoder().encodeToString(data);
    }
}
