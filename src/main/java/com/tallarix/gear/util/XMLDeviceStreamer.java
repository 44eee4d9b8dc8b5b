package com.tallarix.gear.util;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ParserWithInput;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSSerializer;

/**
 * A TCP server that streams a device's params as XML to every client that connects. A client
 * gets {@code <device id=".." name="..">}, then one {@code <param oid="..">} line per param with
 * its definition and value (as {@link DeviceSaver} writes them), then a line with the oid and new
 * value whenever a param changes; {@code </device>} ends the stream when the server closes.
 * Each line a client sends in the same form ({@code <param oid="0x10" value="43"/>}, array values
 * as {@code <value>} children) changes that param; other lines are skipped.
 */
public class XMLDeviceStreamer implements IMustBeClosed, ParamListener {
    private final ServerSocket server;
    private final Device device;
    private final IStyledElementContext<Component> ctx;
    private final List<Writer> clients = new ArrayList<>();
    private final Set<Param<?>> watched = ConcurrentHashMap.newKeySet();
    private final LSSerializer serializer = ParserWithInput.getParserWithInput().createSerializer(false);
    private final Document doc;

    private XMLDeviceStreamer(Device device, int port, IStyledElementContext<Component> ctx) throws IOException {
        this.device = device;
        this.ctx = ctx;
        try {
            doc = XMLUtils.getSecuredDocumentBuilder().newDocument();
        }
        catch (Exception e) {
            throw new IOException(e);
        }
        server = new ServerSocket(port);
        Thread t = new Thread(this::acceptLoop, "XML device streamer :" + port);
        t.setDaemon(true);
        t.start();
    }

    /** Opens the server on the port; the params are looked up in the context. */
    public static IMustBeClosed createDeviceStreamer(Device device, int port, IStyledElementContext<Component> ctx)
            throws IOException {
        return new XMLDeviceStreamer(device, port, ctx);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                synchronized (this) {
                    Element dev = doc.createElement("device");
                    dev.setAttribute("id", String.valueOf(device.getPrimaryIdentifier()));
                    dev.setAttribute("name", String.valueOf(device.getDeviceName()));
                    String open = serializer.writeToString(dev);
                    open = open.substring(0, open.length() - 2) + ">";
                    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + open + "\n");
                    for (ObjectID oid : DefaultParamSource.getParamSource().getAllOIDs(ctx)) {
                        Param<?> p = DefaultParamSource.getParamSource().getParam(ctx, oid);
                        if (p != null) {
                            w.write(toXML(p, true));
                            if (watched.add(p)) {
                                p.addParamListener(this);
                            }
                        }
                    }
                    w.flush();
                    clients.add(w);
                }
                Thread reader = new Thread(() -> readChanges(s), "XML device streamer client");
                reader.setDaemon(true);
                reader.start();
            }
            catch (IOException e) {
                // server closed, or the client went away during the snapshot
            }
        }
    }

    private void readChanges(Socket s) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                try {
                    Element e = XMLDevice.parseXML(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)));
                    Param<?> p = DefaultParamSource.getParamSource().getParam(ctx, OIDUtils.getFrom(e.getAttribute("oid")));
                    Object v = p == null ? null : XMLDevice.parseParamValue(p.getType(), e, ctx);
                    if (v != null) {
                        device.requestParamChange(p, v);
                    }
                }
                catch (Exception ex) {
                    // not a change of a known param
                }
            }
        }
        catch (IOException e) {
            // client gone
        }
    }

    /** The param as one line; with its definition (name, type, constraint...) when full. */
    private String toXML(Param<?> p, boolean full) {
        Element e = doc.createElement("param");
        e.setAttribute("oid", p.getOid().toString());
        DeviceSaver.dumpParamValue(e, p, full);
        return serializer.writeToString(e).replace("\n", "&#10;") + "\n";
    }

    @Override
    public synchronized void paramChanged(Param<?> param) {
        String xml = toXML(param, false);
        clients.removeIf(w -> {
            try {
                w.write(xml);
                w.flush();
                return false;
            }
            catch (IOException e) {
                return true;
            }
        });
    }

    @Override
    public synchronized void close() {
        try {
            server.close();
        }
        catch (IOException e) {
            // already closed
        }
        for (Param<?> p : watched) {
            p.removeParamListener(this);
        }
        watched.clear();
        for (Writer w : clients) {
            try {
                w.write("</device>\n");
                w.close();
            }
            catch (IOException e) {
                // client already gone
            }
        }
        clients.clear();
    }
}
