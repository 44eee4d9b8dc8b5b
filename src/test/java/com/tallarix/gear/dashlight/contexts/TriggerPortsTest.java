/*
 * Drives a page's trigger ports from outside over loopback. A GPI text socket, an HTTP trigger
 * path and a VDCP binary socket each fire the trigger named go, whose task writes the event's text
 * into a string param. The tests poll that param for the expected text. page() builds the layout,
 * the helpers open sockets with retries and encode VDCP packets, and after the context closes each
 * port must be bindable again. A second test holds two of the ports itself and checks the page
 * still builds.
 */
package com.tallarix.gear.dashlight.contexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.param.Param;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Outside triggers: GPI lines, HTTP trigger URLs and VDCP clips run the tasks of a {@code <param gpi>}. */
public class TriggerPortsTest {

    /**
     * Reserves and frees an ephemeral port number for the page to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Builds a page holding a data source context on the ports; returns the trigger param's view. */
    private static ParamView page(List<Component> built, DevicePageContext[] ctx, int gpi, int http, int vdcp) throws Exception {
        // The inner opengear context gets the three ports. Its param 0x1 is a string that starts
        // empty, and the gpi task stores the event's text in it, which is what await() compares.
        ctx[0] = TestSupport.build(TestSupport.device(""), TestSupport.parse("<abs><abs contexttype=\"opengear\" gpiport=\"" + gpi
                + "\" httptriggerport=\"" + http + "\" vdcpport=\"" + vdcp + "\">"
                + "<params><param oid=\"0x1\" type=\"STRING\" value=\"\"/></params>"
                + "<param oid=\"0x1\" gpi=\"go\"><task>if (event != null) { this.setValue(event.toString()); }</task></param>"
                + "</abs></abs>"), built);
        // Takes the first built component whose DataView client property is a ParamView, and
        // returns that view.
        return (ParamView) TestSupport.find(built, JComponent.class, c -> c.getClientProperty("DataView") instanceof ParamView)
                .get(0).getClientProperty("DataView");
    }

    private static Socket connect(int port) throws Exception {
        // Retries 50 ms apart and gives up after 102 attempts, about five seconds, since the
        // page's server may not be listening yet.
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static void await(Param<?> p, String expected) throws Exception {
        // Polls up to 100 times, 50 ms apart, flushing the UI queue on each try, then asserts on
        // the last value read.
        for (int i = 0; i < 100 && !expected.equals(p.getValue(0)); i++) {
            Thread.sleep(50);
            TestSupport.flushUI();
        }
        assertEquals(expected, p.getValue(0));
    }

    private static int http(int port, String path) throws IOException {
        // Only the status code is read; the response body is ignored.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Builds a VDCP packet from ASCII data: a 2 byte, a count of the two command bytes plus the
     * data, the command bytes, the data, then a checksum. The checksum makes the bytes from the
     * commands through the checksum sum to zero modulo 256. For commands 0x10 0x01 with no data,
     * the count is 2, the sum is 17 and the last byte is -17, that is 0xEF.
     */
    private static byte[] vdcp(int cmd1, int cmd2, String data) {
        byte[] d = data.getBytes(StandardCharsets.US_ASCII);
        byte[] p = new byte[d.length + 5];
        p[0] = 2;
        p[1] = (byte) (d.length + 2);
        p[2] = (byte) cmd1;
        p[3] = (byte) cmd2;
        System.arraycopy(d, 0, p, 4, d.length);
        int sum = 0;
        for (int i = 2; i < p.length - 1; i++) {
            sum += p[i];
        }
        p[p.length - 1] = (byte) -sum;
        return p;
    }

    @Test
    public void gpiHttpAndVdcpPortsRunTheTriggerTasksAndAreFreedOnClose() throws Exception {
        int gpi = freePort();
        int http = freePort();
        int vdcp = freePort();
        List<Component> built = new ArrayList<Component>();
        DevicePageContext[] ctx = new DevicePageContext[1];
        Param<?> p = page(built, ctx, gpi, http, vdcp).getParam();

        try (Socket s = connect(gpi)) {
            // The first line is not a GPI command, and the second fires go with value 1, so the
            // param must end up as GPI go:1.
            s.getOutputStream().write("hello\nGPI go:1\n".getBytes(StandardCharsets.UTF_8));
            await(p, "GPI go:1");
        }

        // The path /name/value fires the named trigger and answers 200; a name with no trigger
        // answers 404.
        assertEquals(200, http(http, "/go/2"));
        await(p, "GPI go:2");
        assertEquals(404, http(http, "/other/1"));

        try (Socket s = connect(vdcp)) {
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write(vdcp(0x20, 0x24, "other"));
            // Cueing a clip name with no trigger is refused with NAK, and the byte that follows it
            // is read and dropped.
            assertEquals("unknown clip: NAK", 0x05, in.read());
            in.read();
            out.write(vdcp(0x20, 0x24, "go"));
            assertEquals("cue: ACK", 0x04, in.read());
            // Play after a successful cue fires the trigger with no value part, giving GPI go.
            out.write(vdcp(0x10, 0x01, ""));
            assertEquals("play: ACK", 0x04, in.read());
            await(p, "GPI go");
        }

        // Closing the page must release all three server sockets.
        SwingUtilities.invokeAndWait(ctx[0]::close);
        for (int port : new int[] {gpi, http, vdcp}) {
            bindWithin5s(port);
        }
    }

    /** Binds the port, allowing the closed server's socket a moment to be released. */
    private static void bindWithin5s(int port) throws Exception {
        // Up to 101 attempts, 50 ms apart.
        for (int i = 0;; i++) {
            try {
                new ServerSocket(port).close();
                return;
            } catch (java.net.BindException stillBound) {
                if (i == 100) {
                    throw stillBound;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void aPortInUseIsReportedAndThePageStillOpens() throws Exception {
        // Both sockets keep their ports for the whole test, so the page's gpi and http servers
        // cannot bind them.
        try (ServerSocket gpi = new ServerSocket(0); ServerSocket http = new ServerSocket(0)) {
            List<Component> built = new ArrayList<Component>();
            DevicePageContext[] ctx = new DevicePageContext[1];
            ParamView view = page(built, ctx, gpi.getLocalPort(), http.getLocalPort(), freePort());
            // The page still built and the param still holds a string, so a busy port does not
            // stop the build.
            assertFalse(built.isEmpty());
            assertTrue(view.getParam().getValue(0) instanceof String);
            SwingUtilities.invokeAndWait(ctx[0]::close);
        }
    }
}
