package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Builds {@link ExternalObject}s from a URL or a stream; the type name is an
 * {@code <eo type="...">} value. Nothing is cached here.
 */
public class ExternalObjectCreator {
    private static final ExternalObjectCreator DEFAULT = new ExternalObjectCreator();

    public static ExternalObjectCreator getDefault() {
        return DEFAULT;
    }

    /** Reads the content now; the object keeps the URL so it can reload after invalidation. */
    public ExternalObject createExternalObject(int oid, String type, URL data) throws IOException {
        try (InputStream in = data.openStream()) {
            return new ExternalObject(oid, ExternalObject.getType(type), in.readAllBytes(), data);
        }
    }

    /** Reads the stream to its end and closes it. */
    public ExternalObject createExternalObject(int oid, String type, InputStream data) throws IOException {
        try (InputStream in = data) {
            return new ExternalObject(oid, ExternalObject.getType(type), in.readAllBytes(), null);
        }
    }
}
