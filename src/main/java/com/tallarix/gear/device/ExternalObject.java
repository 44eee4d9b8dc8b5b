package com.tallarix.gear.device;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * A device "external object": a blob identified by an OID and a type. Type codes are the indexes
 * of {@link #TYPE_NAMES} (the names used by {@code <eo type="...">}); type 5 is raw file data.
 * An object read from a URL may drop its bytes ({@link #invalidate()}) and reload them later.
 */
public class ExternalObject {
    public static final String[] TYPE_NAMES = {"unknown", "file", "image-data", "xml", "constraint", "data-file"};

    private final ObjectID oid;
    private final int type;
    private final URL source;
    private byte[] data;

    public ExternalObject(int oid, int type, byte[] data, URL source) {
        this.oid = OIDUtils.getFrom(oid);
        this.type = type;
        this.data = data;
        this.source = source;
    }

    /**
     * The type code of a type name; unknown names give 0.
     */
    public static int getType(String typeName) {
        int i = Arrays.asList(TYPE_NAMES).indexOf(typeName);
        return i < 0 ? 0 : i;
    }

    public ObjectID getOid() {
        return oid;
    }

    public int getObjectType() {
        return type;
    }

    /**
     * The object's bytes, read again from its source when they were dropped or reload is true.
     * Null when no bytes are held and there is no source to read.
     */
    public synchronized byte[] getBytes(boolean reload) throws IOException {
        if ((data == null || reload) && source != null) {
            try (InputStream in = source.openStream()) {
                data = in.readAllBytes();
            }
        }
        return data;
    }

    /**
     * Whether the bytes can be read again after {@link #invalidate()}.
     */
    public boolean isReloadable() {
        return source != null;
    }

    /**
     * Drops the cached bytes of an object that can read them again from its source.
     */
    public synchronized void invalidate() {
        if (source != null) {
            data = null;
        }
    }
}
