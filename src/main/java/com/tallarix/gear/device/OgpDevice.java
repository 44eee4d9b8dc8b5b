package com.tallarix.gear.device;

import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.gear.sharecentre.OgpShareServer;
import com.tallarix.gear.urm.PermissionUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A device in a slot of another copy of this program that shares it with an
 * {@link OgpShareServer} (OGP frames) or a {@link JsonShareServer} (JSON lines), mirrored here:
 * changes are sent to the sharing side and applied here once it accepts them, changes made there
 * arrive as pushes and fire this device's listeners, and {@link #refreshAll()} reads every value
 * again. A lost connection takes the device and its frame offline. Stand-in for the network link
 * to a real frame.
 */
public class OgpDevice extends Device {
    private static final long ANSWER_TIMEOUT_SECONDS = 10;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final int slot;
    private final boolean ogp;
    private final BlockingQueue<Map<String, Object>> answers = new LinkedBlockingQueue<>();
    private volatile boolean connected = true;

    /**
     * Connects over OGP frames (else JSON lines), reads the device and puts it into the slot of
     * the frame; it is then online and initialized. Its identifier is "frame name/slot".
     */
    public OgpDevice(GearFrame frame, String host, int port, int slot, boolean ogp) throws IOException {
        super(frame.getPrimaryIdentifier() + "/" + slot, frame.getPrimaryIdentifier() + "/" + slot);
        this.slot = slot;
        this.ogp = ogp;
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        Thread t = new Thread(this::readLoop, "link " + getPrimaryIdentifier());
        t.setDaemon(true);
        t.start();
        try {
            load();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        frame.addDevice(slot, this);
        setState(true, true);
    }

    /**
     * Hands answers to {@link #request}, applies pushes of this slot; at the end of the
     * connection the device and its frame go offline.
     */
    private void readLoop() {
        try {
            for (String msg = ogp ? OgpShareServer.readFrame(in) : JsonShareServer.readLine(in); msg != null;
                    msg = ogp ? OgpShareServer.readFrame(in) : JsonShareServer.readLine(in)) {
                Map<String, Object> m = JsonParserUtils.getDefault().jsonToMap(msg);
                Map<String, Object> push = JsonCommunicator.mapFromMap(m, "push");
                if (push == null) {
                    answers.add(m != null ? m : Map.of("error", "Unreadable answer"));
                } else if (isInitialized() && Double.parseDouble(JsonCommunicator.stringFromMap(m, "slot")) == slot) {
                    XMLDevice.readDevice(this, JsonDeviceLink.toElement(XMLDevice.newDocumentElement("device"), push));
                }
            }
        } catch (IOException | RuntimeException e) {
            // the connection ended
        }
        connected = false;
        answers.add(Map.of("error", "Connection lost"));
        if (!isClosed()) {
            // The frame first, so the device's listeners see both offline.
            if (getFrame() != null) {
                getFrame().closeGearFrame(0);
            }
            setState(false, isInitialized());
        }
    }

    private void load() throws IOException {
        Map<String, Object> device = JsonCommunicator.mapFromMap(request(Map.of("cmd", "device")), "device");
        String name = JsonCommunicator.stringFromMap(device, "name");
        if (name != null && !name.equals(getDeviceName())) {
            setDeviceName(name);
        }
        XMLDevice.readDevice(this, JsonDeviceLink.toElement(XMLDevice.newDocumentElement("device"), device));
    }

    /**
     * Sends one request to the device's slot and returns the answer.
     *
     * @throws IOException when the connection fails or the server refuses the request
     */
    public synchronized Map<String, Object> request(Map<String, Object> request) throws IOException {
        if (!connected) {
            throw new IOException("Connection lost");
        }
        Map<String, Object> r = new LinkedHashMap<>(request);
        r.put("slot", slot);
        String msg = JsonParserUtils.getDefault().serializeJSON(r);
        answers.clear();
        if (ogp) {
            OgpShareServer.writeFrame(out, msg);
        } else {
            JsonShareServer.writeLine(out, msg);
        }
        Map<String, Object> answer;
        try {
            answer = answers.poll(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        String error = JsonCommunicator.stringFromMap(answer, "error");
        if (answer == null || error != null) {
            throw new IOException(error != null ? error : "No answer");
        }
        return answer;
    }

    @Override
    public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
        send(param, null, newValue);
        super.requestParamChange(param, newValue);
    }

    @Override
    public void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
        send(param, index, newValue);
        super.requestParamChange(param, index, newValue);
    }

    private void send(Param<?> param, Integer index, Object value) throws ParameterEncodingException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("cmd", "set");
        r.put("oid", param.getOid().toString());
        r.put("value", value);
        if (index != null) {
            r.put("index", index);
        }
        try {
            request(r);
        } catch (IOException e) {
            throw new ParameterEncodingException(param.getOid() + ": " + e.getMessage());
        }
    }

    /**
     * Sends a software image; returns whether the server received it intact.
     */
    public boolean upload(FileUpload upload) throws IOException {
        Map<String, Object> answer = request(Map.of("cmd", "upload", "name", upload.getFilename(),
                "data", Base64.getEncoder().encodeToString(upload.getContent())));
        return Double.parseDouble(JsonCommunicator.stringFromMap(answer, "crc")) == Integer.toUnsignedLong(upload.getContentCrc());
    }

    /**
     * Uploads go over this connection (see {@link Device#getUploadDisabledReason()}).
     */
    @Override
    public String getUploadDisabledReason() {
        return PermissionUtils.getLockReason(getHardwareIdentifier(), "upload");
    }

    @Override
    public void refreshAll() {
        try {
            load();
        } catch (IOException e) {
            setStatus("Refresh failed: " + e.getMessage(), 2);
            return;
        }
        super.refreshAll();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        super.close();
    }
}
