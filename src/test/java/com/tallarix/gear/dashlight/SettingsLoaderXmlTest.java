/*
 * Round-trips a dashboard settings document through SettingsLoaderXml against the shared
 * frame-connection manager. Three connections are loaded: a json one to a live JsonShareServer
 * sharing a test device, an ogp one to a port with nothing listening, and one of an unknown type,
 * and only the first should add a frame. Saving then writes the manager's state back, and the test
 * finds this connection by its node-name variable and checks its type, host and port. Frames are
 * closed afterwards because the manager is a singleton other tests also use.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.sharecentre.JsonShareServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The dashboard settings file: connections opened on load (failures skipped), written back on save. */
public class SettingsLoaderXmlTest {

    @Test
    public void loadOpensTheConnectionsThatWorkAndSaveWritesThemBack() throws Exception {
        // Two free ports are taken and released at once: one for the server, the other left with
        // no listener so its connection fails.
        int port;
        int closedPort;
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            port = a.getLocalPort();
            closedPort = b.getLocalPort();
        }
        JsonShareServer server = new JsonShareServer(port);
        // The device is shared at index 0, which is why it is located below as the node name
        // followed by /0.
        server.shareDevice(0, TestSupport.device("<param oid='0x1' name='Level' type='INT32' value='5'/>"));
        DashboardSettings manager = DashboardSettings.getFrameConnectionManager();
        // The manager may already hold frames from earlier tests, so the count is checked relative
        // to this.
        int before = manager.getFrames().size();
        // Each node name carries the port, keeping it apart from connections other runs left in
        // the manager.
        String xml = "<dashboard><profiles><profile><connections>"
                + connection("json", "studio" + port, port) + connection("ogp", "gone" + port, closedPort)
                + connection("nosuchtype", "odd" + port, port) + "</connections></profile></profiles></dashboard>";
        try {
            new SettingsLoaderXml().loadSettings(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            assertEquals("the failing connections are skipped", before + 1, manager.getFrames().size());
            assertEquals(5, ((Number) manager.locateDevice("studio" + port + "/0").getParam(
                    com.tallarix.gear.param.OIDUtils.getFrom("0x1")).getValue(0)).intValue());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new SettingsLoaderXml().saveSettings(manager, out);
            Element saved = TestSupport.parse(out.toString("UTF-8"));
            assertEquals("dashboard", saved.getTagName());
            Map<String, String> written = null;
            NodeList connections = saved.getElementsByTagName("connection");
            for (int i = 0; i < connections.getLength(); i++) {
                Map<String, String> vars = new LinkedHashMap<>();
                NodeList v = ((Element) connections.item(i)).getElementsByTagName("variable");
                for (int j = 0; j < v.getLength(); j++) {
                    vars.put(((Element) v.item(j)).getAttribute("name"), ((Element) v.item(j)).getAttribute("value"));
                }
                // Connections from other tests may be saved too, so the one from this test is
                // picked out by its node name.
                if (("studio" + port).equals(vars.get("node-name"))) {
                    written = vars;
                }
            }
            assertTrue("the open connection is written back", written != null);
            assertEquals("json", written.get("discoveryType"));
            assertEquals("127.0.0.1", written.get("host"));
            assertEquals(String.valueOf(port), written.get("port"));
        } finally {
            server.close();
            // Closes every frame the manager holds, including any from other tests, together with
            // their devices.
            manager.getFrames().forEach(f -> f.closeGearFrame(GearFrame.CLOSE_DEVICES));
        }
    }

    private static String connection(String type, String name, int port) {
        return "<connection discoveryType='" + type + "'><variables><variable name='node-name' value='" + name
                + "'/><variable name='host' value='127.0.0.1'/><variable name='port' value='" + port
                + "'/></variables></connection>";
    }
}
