package com.tallarix.gear.device;

import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.sharecentre.OgpShareServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A device in a slot of an {@link OgpShareServer} (another copy of this program sharing it),
 * mirrored here: changes are sent to the server and applied once it accepts them, and
 * {@link #refreshAll()} reads every value again.
 */
public class OgpDevice extends Device {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final int slot;

    /**
     * Connects and reads the device; it is then online and initialized.
     */
    public OgpDevice(String host, int port, int slot) throws IOException {
        super(host + ":" + port + "/" + slot, host + ":" + port + "/" + slot);
        this.slot = slot;
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        putInOwnFrame(host + ":" + port, "ogp", host + ":" + port);
        load();
        setState(true, true);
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
        Map<String, Object> r = new LinkedHashMap<>(request);
        r.put("slot", slot);
        try {
            OgpShareServer.writeFrame(out, JsonParserUtils.getDefault().serializeJSON(r));
            Map<String, Object> answer = JsonParserUtils.getDefault().jsonToMap(OgpShareServer.readFrame(in));
            String error = JsonCommunicator.stringFromMap(answer, "error");
            if (answer == null || error != null) {
                throw new IOException(error != null ? error : "No answer");
            }
            return answer;
        } catch (IOException e) {
            if (socket.isClosed() || !socket.isConnected()) {
                setState(false, isInitialized());
            }
            throw e;
        }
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
        return Double.parseDouble(JsonCommunicator.stringFromMap(answer, "crc")) == upload.getContentCrc();
    }

    /**
     * Uploads go over this connection.
     */
    @Override
    public String getUploadDisabledReason() {
        return getRightsReason("upload");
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
