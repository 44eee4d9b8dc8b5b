package com.tallarix.gear.ogp;

import com.tallarix.gear.device.ExternalObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the content of a typed (non-raw) external object to a stream. Objects of unknown type
 * are refused.
 */
public class ExternalObjectSaver {
    private final ExternalObject eo;

    public ExternalObjectSaver(ExternalObject eo) throws UnsupportedObjectException {
        if (eo.getObjectType() <= 0 || eo.getObjectType() >= ExternalObject.TYPE_NAMES.length) {
            throw new UnsupportedObjectException("Unsupported external object type " + eo.getObjectType());
        }
        this.eo = eo;
    }

    public void writeDataToStream(OutputStream out) throws IOException {
        byte[] bytes = eo.getBytes(false);
        if (bytes == null) {
            throw new IOException("External object " + eo.getOid() + " holds no data");
        }
        out.write(bytes);
    }

    /**
     * True when the object should not stay cached after saving, i.e. it can read its bytes again.
     */
    public boolean isCacheDisabled() {
        return eo.isReloadable();
    }

    /**
     * Thrown for an external object whose type cannot be saved.
     */
    public static class UnsupportedObjectException extends Exception {
        public UnsupportedObjectException(String message) {
            super(message);
        }
    }
}
