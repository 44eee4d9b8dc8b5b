/*
 * Writes a device file with two eo entries and loads it. One entry points at a text file beside
 * the device file; the other holds gzipped, base64-encoded text inline. The test reads both
 * objects' bytes, checks that a looked-up object is kept and handed back again, and checks that an
 * unknown id gives null.
 */
package com.tallarix.gear.datasafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.device.ExternalObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** A device file's {@code <eo>} children: bytes from a url beside the file or from gzipped base64 text. */
public class XMLDeviceExternalObjectTest {

    @Test
    public void externalObjectsComeFromAUrlOrInlineText() throws Exception {
        File file = TestSupport.deviceFile("");
        Files.writeString(new File(file.getParentFile(), "notes.txt").toPath(), "from a file");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the GZIP stream at the end of the try block writes its trailer; reading the
        // bytes before that would give incomplete data.
        try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
            z.write("zipped text".getBytes(StandardCharsets.UTF_8));
        }
        // The eo entries are placed just before the closing device tag. Oid '0x9' is written in
        // hex and '12' in decimal, and both are looked up as plain ints.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("</device>",
            "<eo oid='0x9' type='xml' url='notes.txt'/><eo oid='12' type='data-file' encoding='base64' zip='true'>"
            + Base64.getEncoder().encodeToString(zipped.toByteArray()) + "</eo></device>"));
        XMLDevice device = new XMLDevice(file);

        ExternalObject fromUrl = device.getExternalObject(9, true, false);
        assertEquals(3, fromUrl.getObjectType());
        assertArrayEquals("from a file".getBytes(StandardCharsets.UTF_8), fromUrl.getBytes(false));
        assertSame("kept once read", fromUrl, device.getExternalObject(9, false, false));
        assertArrayEquals("zipped text".getBytes(StandardCharsets.UTF_8), device.getExternalObject(12, false, false).getBytes(false));
        assertNull(device.getExternalObject(13, false, false));
    }
}
