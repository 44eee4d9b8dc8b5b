package com.tallarix.gear.sharecentre;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shares devices by slot on a TCP port for {@link com.tallarix.gear.device.OgpDevice} clients:
 * the requests, answers and pushes of {@link JsonShareServer}, each sent as a frame of a 4-byte
 * big-endian length followed by that many bytes of UTF-8 JSON. Stand-in for a frame's OGP port.
 */
public class OgpShareServer extends JsonShareServer {
    public OgpShareServer(int port) {
        super(port);
    }

    @Override
    protected String readMessage(DataInputStream in) throws IOException {
        try {
            return readFrame(in);
        } catch (EOFException e) {
            return null;
        }
    }

    @Override
    protected void writeMessage(DataOutputStream out, String msg) throws IOException {
        writeFrame(out, msg);
    }

    public static String readFrame(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static void writeFrame(DataOutputStream out, String msg) throws IOException {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }
}
