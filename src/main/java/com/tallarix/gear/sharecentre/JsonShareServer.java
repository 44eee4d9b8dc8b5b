package com.tallarix.gear.sharecentre;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Shares devices by slot on a TCP port. Each message is one line holding a JSON object; every
 * request gets one answer, {@code {"error": "..."}} on failure:
 * <ul>
 * <li>{@code {"cmd": "device", "slot": 0}} gives {@code {"device": <the device, in the form of
 * JsonDeviceLink>}};
 * <li>{@code {"cmd": "set", "slot": 0, "oid": "0x10", "value": 42}} (optional {@code "index"})
 * changes a param and gives {@code {"ok": true}};
 * <li>{@code {"cmd": "upload", "slot": 0, "name": "...", "data": "<base64>"}} gives
 * {@code {"ok": true, "crc": <CRC-32>}}. Stand-in for a card's software store: the image is
 * checked and acknowledged in the device status, not installed.
 * </ul>
 * A change of a shared param is pushed to every client as {@code {"slot": 0, "push": {"params":
 * [{"oid": "0x10", "value": "43"}]}}} (the device form holding the changed param's value); pushes
 * may come between a request and its answer. {@link com.tallarix.gear.device.OgpDevice} is the
 * client. Stand-in for the network side of a real frame.
 */
public class JsonShareServer implements IMustBeClosed, ParamListener {
    private static final Logger logger = LoggerFactory.getLogger(JsonShareServer.class);

    private final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    private final Map<Socket, DataOutputStream> clients = new ConcurrentHashMap<>();
    private final Set<Param<?>> watched = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    /**
     * Starts listening; a port that cannot be opened is logged and nothing is shared.
     */
    public JsonShareServer(int port) {
        try {
            server = new ServerSocket(port);
            Thread t = new Thread(this::acceptLoop, getClass().getSimpleName() + " " + port);
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            logger.error("Cannot share devices on port {}", port, e);
        }
    }

    public void shareDevice(int slot, Device d) {
        devices.put(slot, d);
        watch(d);
    }

    /** Listens to the params of the device that are not yet watched. */
    private void watch(Device d) {
        for (Param<?> p : d.getParams().values()) {
            if (watched.add(p)) {
                p.addParamListener(this);
            }
        }
    }

    @Override
    public void paramChanged(Param<?> p) {
        for (Map.Entry<Integer, Device> slot : devices.entrySet()) {
            if (slot.getValue().getParam(p.getOid()) == p) {
                try {
                    Element e = XMLDevice.newDocumentElement("param");
                    e.setAttribute("oid", p.getOid().toString());
                    DeviceSaver.dumpParamValue(e, p, false);
                    Map<String, Object> push = new LinkedHashMap<>();
                    push.put("slot", slot.getKey());
                    push.put("push", Map.of("params", List.of(JsonDeviceLink.toJson(e))));
                    String msg = JsonParserUtils.getDefault().serializeJSON(push);
                    clients.values().forEach(out -> send(out, msg));
                } catch (IOException e) {
                    logger.debug("Cannot push a change of {}", p.getOid(), e);
                }
            }
        }
    }

    private void send(DataOutputStream out, String msg) {
        synchronized (out) {
            try {
                writeMessage(out, msg);
                out.flush();
            } catch (IOException e) {
                logger.debug("Share client gone", e);
            }
        }
    }

    @Override
    public void close() {
        try {
            if (server != null) {
                server.close();
            }
            for (Socket s : clients.keySet()) {
                s.close();
            }
        } catch (IOException e) {
            logger.debug("Closing share server", e);
        }
        watched.forEach(p -> p.removeParamListener(this));
        watched.clear();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.put(s, new DataOutputStream(s.getOutputStream()));
                Thread t = new Thread(() -> serve(s), "share client " + s.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (String msg = readMessage(in); msg != null; msg = readMessage(in)) {
                send(clients.get(s), JsonParserUtils.getDefault().serializeJSON(answer(JsonParserUtils.getDefault().jsonToMap(msg))));
            }
        } catch (IOException e) {
            logger.debug("Share client gone", e);
        } finally {
            clients.remove(s);
        }
    }

    /**
     * Reads one message; null at the end of the stream.
     */
    protected String readMessage(DataInputStream in) throws IOException {
        return readLine(in);
    }

    protected void writeMessage(DataOutputStream out, String msg) throws IOException {
        writeLine(out, msg);
    }

    /** Reads one message of the JSON form: a line of UTF-8; null at the end of the stream. */
    public static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    public static void writeLine(DataOutputStream out, String msg) throws IOException {
        out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private Map<String, Object> answer(Map<String, Object> request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            Device d = request == null ? null : devices.get((int) Double.parseDouble(JsonCommunicator.stringFromMap(request, "slot")));
            if (d == null) {
                throw new IOException(request == null ? "Cannot read the request" : "No device in that slot");
            }
            String cmd = JsonCommunicator.stringFromMap(request, "cmd");
            if ("device".equals(cmd)) {
                watch(d);
                answer.put("device", JsonDeviceLink.toJson(DeviceSaver.dumpDevice(d)));
                return answer;
            } else if ("set".equals(cmd)) {
                Param<?> p = d.getParam(OIDUtils.getFrom(JsonCommunicator.stringFromMap(request, "oid")));
                if (p == null) {
                    throw new IOException("No such param");
                }
                String index = JsonCommunicator.stringFromMap(request, "index");
                if (index == null) {
                    d.requestParamChange(p, request.get("value"));
                } else {
                    d.requestParamChange(p, (int) Double.parseDouble(index), request.get("value"));
                }
            } else if ("upload".equals(cmd)) {
                byte[] data = Base64.getDecoder().decode(JsonCommunicator.stringFromMap(request, "data"));
                CRC32 crc = new CRC32();
                crc.update(data);
                answer.put("crc", crc.getValue());
                d.setStatus("Received " + JsonCommunicator.stringFromMap(request, "name") + " (" + data.length + " bytes)", 0);
            } else {
                throw new IOException("Unknown command " + cmd);
            }
            answer.put("ok", Boolean.TRUE);
        } catch (Exception e) {
            answer.put("error", String.valueOf(e.getMessage()));
        }
        return answer;
    }
}
