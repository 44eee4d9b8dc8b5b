package com.tallarix.gear.ogp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * A software-upload file with the facts shown before it is sent: name, type, length, date and
 * CRC-32 of its content. A reboot is recommended after any upload that is not plain text.
 */
public class FileUpload {
    private final File file;
    private final String contentType;
    private final byte[] content;

    public FileUpload(File f) throws IOException {
        file = f;
        content = Files.readAllBytes(f.toPath());
        String type = Files.probeContentType(f.toPath());
        contentType = type != null ? type : "application/octet-stream";
    }

    public boolean rebootRecommended() {
        return !contentType.startsWith("text/");
    }

    public String getFilename() {
        return file.getName();
    }

    public String getContentType() {
        return contentType;
    }

    public int getContentLength() {
        return content.length;
    }

    public Date getCreationDate() {
        return new Date(file.lastModified());
    }

    public int getContentCrc() {
        CRC32 crc = new CRC32();
        crc.update(content);
        return (int) crc.getValue();
    }

    /**
     * The bytes to send.
     */
    public byte[] getContent() {
        return content;
    }
}
