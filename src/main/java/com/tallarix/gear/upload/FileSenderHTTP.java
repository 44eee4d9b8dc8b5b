package com.tallarix.gear.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Uploads a file to a device's HTTP upload URL.
 * <p>
 * Request: one POST with a {@code multipart/form-data} body holding a text field "target" (the
 * target name) and a file part "file" (the file's name and bytes, as
 * {@code application/octet-stream}). Progress is reported as bytes sent.
 * <p>
 * Reply: the body is read as UTF-8 lines. The first line starting with "OK", "WARN", "ERROR" or
 * "SILENT" is the return string. A 2xx reply without one gives "OK Upload complete."; any other
 * reply without an "ERROR" line gives "ERROR HTTP code message". A line "REBOOT AUTO" or
 * "REBOOT PROMPT" sets the reboot option to "AUTO" or "PROMPT".
 */
public class FileSenderHTTP extends AbstractFileSender {
    private static final String[] RESULTS = {"OK", "WARN", "ERROR", "SILENT"};
    private final String uploadURL;
    private final String targetName;
    private final File file;
    private volatile HttpURLConnection connection;

    public FileSenderHTTP(String uploadURL, String targetName, File file) {
        super(targetName, file.getName(), (int) Math.min(Integer.MAX_VALUE, file.length()));
        this.uploadURL = uploadURL;
        this.targetName = targetName;
        this.file = file;
    }

    @Override
    protected String send() throws Exception {
        String boundary = "----upload" + Long.toHexString(System.nanoTime());
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"target\"\r\n\r\n"
                + (targetName == null ? "" : targetName) + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + file.getName().replace("\"", "") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(uploadURL).openConnection();
        connection = conn;
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
        conn.setConnectTimeout(10000);
        status("Connecting to " + uploadURL);
        try (OutputStream out = conn.getOutputStream(); InputStream in = Files.newInputStream(file.toPath())) {
            out.write(head);
            byte[] buf = new byte[8192];
            int sent = 0;
            status("Sending " + file.getName());
            for (int n; (n = in.read(buf)) > 0;) {
                checkCancelled();
                out.write(buf, 0, n);
                sent += n;
                progress(sent);
            }
            out.write(tail);
        }
        checkCancelled();
        status("Waiting for the device to reply");
        int code = conn.getResponseCode();
        String message = conn.getResponseMessage();
        InputStream replyStream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String reply = replyStream == null ? "" : new String(replyStream.readAllBytes(), StandardCharsets.UTF_8);
        conn.disconnect();
        return parseReply(code, message, reply);
    }

    private String parseReply(int code, String message, String reply) {
        String result = null;
        for (String line : reply.split("\r?\n")) {
            line = line.trim();
            if (line.toUpperCase().startsWith("REBOOT ")) {
                rebootOption = line.substring(7).trim().toUpperCase();
            }
            for (String r : RESULTS) {
                if (result == null && line.startsWith(r)) {
                    result = line;
                }
            }
        }
        if (code / 100 != 2 && (result == null || !result.startsWith("ERROR"))) {
            return "ERROR HTTP " + code + " " + (message == null ? "" : message);
        }
        return result != null ? result : "OK Upload complete.";
    }

    @Override
    public void cancel() {
        super.cancel();
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
