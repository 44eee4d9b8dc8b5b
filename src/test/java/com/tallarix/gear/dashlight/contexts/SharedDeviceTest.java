/*
 * Runs dashboard pages against real loopback sockets. One opengear context shares its device on
 * json, ogp or dblinq ports, and the frame connection manager opens links to those ports and
 * locates the remote device by node name and slot. The tests check that values flow both ways,
 * that a remote device goes offline but stays located when the sharing side closes, and that bad
 * connections leave no frame. They also check that uploads are answered with a CRC and that file
 * connections expose their devices by slot. Contexts are made on the Swing thread through
 * context() and collected in contexts; after each test, closeAll closes them in reverse, then all
 * frames.
 */
package com.tallarix.gear.dashlight.contexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** A device shared on jsonport/ogpport/dblinqport by one page and reached from another, on loopback. */
public class SharedDeviceTest {
    /**
     * The shared connection manager; frames opened on it outlive a single test unless closeAll
     * closes them.
     */
    private static final DashboardSettings MANAGER = DashboardSettings.getFrameConnectionManager();
    /**
     * Every context made by context(), in creation order; the first is the parent of all later
     * ones.
     */
    private final List<IStyledElementContext<Component>> contexts = new ArrayList<>();

    @After
    public void closeAll() throws Exception {
        // Closes on the event thread in reverse creation order, so contexts made under the first
        // one close before it.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = contexts.size() - 1; i >= 0; i--) {
                contexts.get(i).close();
            }
        });
        // Frames a test opened are closed along with their devices, so the next test starts
        // without them.
        MANAGER.getFrames().forEach(f -> f.closeGearFrame(GearFrame.CLOSE_DEVICES));
    }

    @Test
    public void aContextNamingASharedDeviceByObjectidBindsToItAndValuesGoBothWays() throws Exception {
        int jsonPort = freePort();
        int ogpPort = freePort();
        Device source = device(context("<abs contexttype='opengear' jsonport='" + jsonPort + "' ogpport='" + ogpPort
                + "'><params><param oid='0x1' name='Level' type='INT32' value='5'/>"
                + "<param oid='0x2' name='Note' type='STRING' precision='16' value='hi'/></params></abs>"));
        MANAGER.openConnection(link("json", jsonPort));
        MANAGER.openConnection(link("ogp", ogpPort));
        // Node names are the protocol plus the port, as link() builds them, and /0 is slot 0 of
        // that node, so both ids reach the same shared device over different links.
        String[] ids = {"json" + jsonPort + "/0", "ogp" + ogpPort + "/0"};
        for (String id : ids) {
            Device remote = MANAGER.locateDevice(id);
            assertTrue(id, remote instanceof OgpDevice && remote.isOnline());
            // A context whose objectid is the located id binds to that same device object, checked
            // by identity.
            assertSame(remote, device(context("<abs contexttype='opengear' objectid='" + id + "'/>")));
            assertEquals(5, value(remote, "0x1"));
            assertEquals("hi", remote.getParam(OIDUtils.getFrom("0x2")).getValue(0));
        }
        int v = 10;
        // For each link, a remote change must reach the sharing device's listeners and a local
        // change must show up remotely; v counts up so each round uses its own value, 11 then 12.
        for (String id : ids) {
            Device remote = MANAGER.locateDevice(id);
            CountDownLatch heard = new CountDownLatch(1);
            // A fresh latch and listener per round; the first round's listener has already counted
            // its latch down, so it cannot release this round's wait.
            source.getParam(OIDUtils.getFrom("0x1")).addParamListener(p -> heard.countDown());
            remote.requestParamChange(remote.getParam(OIDUtils.getFrom("0x1")), ++v);
            assertTrue("the shared device's listeners hear a change made over " + id, heard.await(10, TimeUnit.SECONDS));
            assertEquals(v, value(source, "0x1"));
            source.requestParamChange(source.getParam(OIDUtils.getFrom("0x2")), "from " + v);
            String expected = "from " + v;
            // The remote copy updates asynchronously, so this polls instead of reading once.
            await("a change on the sharing side reaches " + id,
                    () -> expected.equals(remote.getParam(OIDUtils.getFrom("0x2")).getValue(0)));
        }
        // After the second round v is 12, and the json link, last written in the first round, must
        // report it too.
        assertEquals("the other form heard the last change too", v, value(MANAGER.locateDevice(ids[0]), "0x1"));
    }

    @Test
    public void theDeviceGoesOfflineWhenTheSharingSideCloses() throws Exception {
        int port = freePort();
        IStyledElementContext<Component> sharing = context("<abs contexttype='opengear' ogpport='" + port
                + "'><params><param oid='0x1' name='Level' type='INT32' value='5'/></params></abs>");
        MANAGER.openConnection(link("ogp", port));
        Device remote = MANAGER.locateDevice("ogp" + port + "/0");
        assertTrue(remote.isOnline());
        // Closing the sharing context stops its ogp server; the remote side notices
        // asynchronously, hence the poll below.
        SwingUtilities.invokeAndWait(sharing::close);
        await("offline after the sharing side closed", () -> !remote.isOnline());
        assertFalse(remote.getFrame().isOnline());
        assertSame("an offline device is still located, so its pages stay bound", remote,
                MANAGER.locateDevice("ogp" + port + "/0"));
        // While offline, a change request throws ParameterEncodingException and the remote copy
        // keeps its last value, 5.
        try {
            remote.requestParamChange(remote.getParam(OIDUtils.getFrom("0x1")), 6);
            fail("a change is refused while offline");
        } catch (ParameterEncodingException expected) {
            assertEquals(5, value(remote, "0x1"));
        }
    }

    @Test
    public void aConnectionWithoutPortOrToAClosedPortIsRefused() throws Exception {
        // link() always sets a port, so the port setting is cleared afterwards; the second case
        // uses a free port with nothing listening on it.
        ConnectionSettings noPort = link("json", 1);
        noPort.setPersistentSetting("port", null);
        int before = MANAGER.getFrames().size();
        for (ConnectionSettings cs : new ConnectionSettings[] {noPort, link("ogp", freePort())}) {
            try {
                MANAGER.openConnection(cs);
                fail("opened " + cs.getPersistentSettingNames());
            } catch (java.io.IOException expected) {
                // A failed open must leave the manager with the same number of frames it had
                // before.
                assertEquals("no frame is kept", before, MANAGER.getFrames().size());
            }
        }
    }

    @Test
    public void anUploadIsAnsweredWithTheUnsignedCrc32AndTheLinkAcceptsIt() throws Exception {
        int jsonPort = freePort();
        int ogpPort = freePort();
        // The shared device has no params; the upload path needs none.
        context("<abs contexttype='opengear' jsonport='" + jsonPort + "' ogpport='" + ogpPort + "'/>");
        try (Socket s = new Socket("127.0.0.1", jsonPort)) {
            s.setSoTimeout(10000);
            // One JSON command per line, with the data base64 encoded; its content matches the
            // file uploaded over ogp below.
            s.getOutputStream().write("{\"cmd\":\"upload\",\"slot\":0,\"name\":\"a.bin\",\"data\":\"YQ==\"}\n"
                    .getBytes(StandardCharsets.UTF_8));
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertTrue(answer, answer.contains("\"crc\":3904355907")); // CRC-32 of "a", above 2^31
        }
        MANAGER.openConnection(link("ogp", ogpPort));
        // The same one-byte content goes over the ogp link as a file, and the upload must report
        // success.
        File image = new File(Files.createTempDirectory("up").toFile(), "a.bin");
        Files.write(image.toPath(), "a".getBytes(StandardCharsets.UTF_8));
        assertTrue(((OgpDevice) MANAGER.locateDevice("ogp" + ogpPort + "/0")).upload(new FileUpload(image)));
    }

    @Test
    public void theDevicesOfAFileConnectionAreFoundByNodeNameAndSlot() throws Exception {
        // Two device files joined by ; in one setting; slot 0 is the empty one and slot 1 holds
        // Level with 7.
        File first = TestSupport.deviceFile("");
        File second = TestSupport.deviceFile("<param oid='0x1' name='Level' type='INT32' value='7'/>");
        ConnectionSettings cs = new ConnectionSettings(DashboardSettings.DISCOVERY_FILE);
        cs.setPersistentSetting(DashboardSettings.SETTING_NODE_NAME, "files");
        cs.setPersistentSetting(DashboardSettings.SETTING_FILE, first.getPath() + ";" + second.getPath());
        MANAGER.openConnection(cs);
        // An objectid of node/slot picks the second file's device.
        Device found = device(context("<abs contexttype='opengear' objectid='files/1'/>"));
        assertEquals(7, value(found, "0x1"));
        // Slot 0 of the same frame is what the manager returns for files/0.
        assertSame(found.getFrame().getDevice(0), MANAGER.locateDevice("files/0"));
    }

    @Test
    public void dblinqStreamsValuesAndTakesChangesBack() throws Exception {
        int port = freePort();
        Device source = device(context("<abs contexttype='opengear' dblinqport='" + port
                + "'><params><param oid='0x1' name='Level' type='INT32' value='5'/></params></abs>"));
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Lines are read until the Level param appears, and that line must carry its starting
            // value.
            assertTrue(readUntil(in, "name=\"Level\"").contains("value=\"5\""));
            OutputStream out = s.getOutputStream();
            // An unparsable line comes first; the param line after it must still be applied, so
            // the server has to keep reading past bad input.
            out.write("not xml\n<param oid=\"0x1\" value=\"9\"/>\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            await("the streamed change is applied", () -> value(source, "0x1") == 9);
            // The applied change is sent back on the stream as a param element.
            assertTrue("the change is streamed", readUntil(in, "value=\"9\"").startsWith("<param"));
        }
    }

    /**
     * Creates a context from xml on the Swing thread under the first context, first making an
     * empty-device root when none exists yet. An exception from creation is carried out of the
     * event thread and rethrown here, before contexts is touched, so only a successful call adds
     * the root and the new context.
     */
    private IStyledElementContext<Component> context(String xml) throws Exception {
        List<IStyledElementContext<Component>> made = new ArrayList<>();
        if (contexts.isEmpty()) {
            made.add(TestSupport.build(TestSupport.device(""), TestSupport.parse("<abs/>"), new ArrayList<>()));
        }
        IStyledElementContext<Component> parent = contexts.isEmpty() ? made.get(0) : contexts.get(0);
        // A one-element array lets the lambda hand the original exception back out of
        // invokeAndWait.
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                made.add(OpenGearContextFactory.getSingleton().createContext(parent, TestSupport.parse(xml)));
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        contexts.addAll(made);
        return made.get(made.size() - 1);
    }

    private static Device device(IStyledElementContext<Component> ctx) {
        // Works only for contexts that are DevicePageContext; any other kind fails the cast.
        return ((DevicePageContext) ctx).getDevice();
    }

    /**
     * Connection settings for a loopback host; the node name type+port gives located ids such as
     * json plus the port, then /0.
     */
    private static ConnectionSettings link(String type, int port) {
        ConnectionSettings cs = new ConnectionSettings(type);
        cs.setPersistentSetting(DashboardSettings.SETTING_NODE_NAME, type + port);
        cs.setPersistentSetting(DashboardSettings.SETTING_HOST, "127.0.0.1");
        cs.setPersistentSetting(DashboardSettings.SETTING_PORT, String.valueOf(port));
        return cs;
    }

    private static int value(Device d, String oid) {
        Param<?> p = d.getParam(OIDUtils.getFrom(oid));
        // Reads element 0 of the param as an int; a non-Number value fails the cast.
        return ((Number) p.getValue(0)).intValue();
    }

    /**
     * Asks the OS for an ephemeral port and frees it at once so the caller can bind it next.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 50 ms for up to 200 tries, about ten seconds, then checks once more so a
        // success on the last try still passes.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Returns the first line containing part, or an empty string if the stream ends first; a
     * stalled stream is cut off by the socket's read timeout.
     */
    private static String readUntil(BufferedReader in, String part) throws Exception {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.contains(part)) {
                return line;
            }
        }
        return "";
    }
}
