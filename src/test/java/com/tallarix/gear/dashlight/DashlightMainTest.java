/*
 * Drives the application's start path from file to window: DashlightMain.openDevice reads a device
 * file, and DashlightMain.showPage puts that device's page into a JFrame, optionally fed by a
 * layout supplier. The helper showPageUntil opens the frame on the UI thread, then polls the
 * content pane until a component matches, returns the window title as proof and disposes the frame
 * whatever happens. The tests cover the bundled example, a layout named by a device param that
 * refers to files beside it, a slow layout that fails to build and is reported through a
 * notification, and a missing file.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.device.Device;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** The start: open the example device file and show its page. */
public class DashlightMainTest {

    /** Shows the device's page as the start does; the window's title once a component matches, or null. */
    private static <T extends Component> String showPageUntil(Device device, Class<T> type, Predicate<T> test) throws Exception {
        // An array holder lets the lambda on the UI thread hand the frame back; showPage and
        // setVisible run there because Swing components belong to the event thread.
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = DashlightMain.showPage(device, null);
            frame[0].setVisible(true);
        });
        try {
            // Polls up to 100 times at 100 ms, about ten seconds, because the page builds
            // asynchronously; each round flushes the UI queue so pending work lands before the
            // search.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(100);
                TestSupport.flushUI();
                if (!TestSupport.find(List.<Component>of(frame[0].getContentPane()), type, test).isEmpty()) {
                    return frame[0].getTitle();
                }
            }
            // No match in time gives null, so the caller's assertNotNull fails with its own
            // message.
            return null;
        } finally {
            // Disposed in finally so a failed or timed-out search leaves no window open for later
            // tests.
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    @Test
    public void opensTheExampleAndShowsItsSummary() throws Exception {
        // The path is relative, so the test must run from the folder that holds examples/.
        Device device = DashlightMain.openDevice(new File("examples/demo.ogd"));
        assertEquals("Demo Card", device.getDeviceName());
        String title = showPageUntil(device, JLabel.class, l -> "ONLINE".equals(l.getText()));
        assertNotNull("the summary shows the device ONLINE", title);
        assertTrue(title.contains("Demo Card"));
    }

    @Test
    public void aLayoutNamedRelativelyByTheDeviceFindsFilesBesideIt() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("start dir").toFile();
        // The host's param named Layout holds a relative file name with a space, and the temporary
        // folder's name has one too, so resolving it exercises spaces in file URLs.
        write(new File(dir, "host.xml"), "<device name='Host' id='host-1'><params>"
                + "<param oid='0xFF0E' name='Layout' type='STRING' value='my lay.grid'/></params></device>");
        write(new File(dir, "other.xml"), "<device name='Other' id='other-1'><params>"
                + "<param oid='0x10' name='Volume' type='STRING' value='seven'/></params></device>");
        // The match below reads the srcurl user data from the document owning the text field's
        // parent's XMLElement and turns it back into a File, so it must be a URI that maps back to
        // exactly this path.
        File layout = new File(dir, "my lay.grid");
        // The inner abs is a data source whose objectid names other.xml relative to the layout;
        // its param 0x10 should show other.xml's value seven.
        write(layout, "<abs><abs left='0' top='0' width='300' height='40' contexttype='opengear'"
                + " objectid='other.xml'><param left='0' top='0' width='300' height='30' oid='0x10'/></abs></abs>");
        // The layout's source is a well-formed file URL, so the page editor saves it in place.
        assertNotNull("the param of the device file beside the layout is shown", showPageUntil(
                DashlightMain.openDevice(new File(dir, "host.xml")), JTextComponent.class, f -> "seven".equals(f.getText())
                        && layout.equals(new File(java.net.URI.create(String.valueOf(((org.w3c.dom.Element) ((JComponent) f.getParent())
                                .getClientProperty("XMLElement")).getOwnerDocument().getDocumentElement().getUserData("srcurl")))))));
    }

    /**
     * Writes the text as UTF-8, creating the file or replacing what it held.
     */
    private static void write(File f, String text) throws Exception {
        java.nio.file.Files.write(f.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    public void aSlowLayoutThatFailsToBuildIsReported() throws Exception {
        // The non-numeric virtualwidth is the only irregular value in this layout, and the test
        // expects the build to fail.
        org.w3c.dom.Element layout = TestSupport.parse("<abs virtualwidth='wide' virtualheight='600'><label name='x'/></abs>");
        Device device = TestSupport.device("<param oid='0x10' type='INT32' value='1'/>");
        // Copy-on-write because notes may be added from another thread while the test thread
        // streams over the list.
        List<String> notes = new java.util.concurrent.CopyOnWriteArrayList<>();
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            // The layout arrives after the page's 500 ms wait, so the page is built when the load completes.
            frame[0] = DashlightMain.showPage(device, () -> {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return layout;
            });
            // The listener is attached on the UI thread right after showPage and before the frame
            // is shown; get(0) relies on showPage having already placed an OGLMLDevicePage in the
            // content pane.
            TestSupport.find(List.<Component>of(frame[0].getContentPane()), com.tallarix.gear.style.OGLMLDevicePage.class, p -> true).get(0)
                    .addNotificationMessageListener(e -> notes.add(e.getActionCommand()));
            frame[0].setVisible(true);
        });
        try {
            // Waits up to 50 rounds of 100 ms, five seconds, stopping as soon as the expected note
            // arrives.
            for (int i = 0; i < 50 && notes.stream().noneMatch(n -> n.contains("Unable to build the page")); i++) {
                Thread.sleep(100);
            }
            // The collected notes are the failure message, so a different report is visible when
            // the test fails.
            assertTrue(notes.toString(), notes.stream().anyMatch(n -> n.contains("Unable to build the page")));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    /**
     * openDevice must throw FileNotFoundException for an absent file rather than return a device.
     */
    @Test(expected = java.io.FileNotFoundException.class)
    public void aMissingDeviceFileIsRefused() throws Exception {
        DashlightMain.openDevice(new File("examples/missing.ogd"));
    }
}
