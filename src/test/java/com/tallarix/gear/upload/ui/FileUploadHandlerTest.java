/*
 * Tests the upload handler across HTTP upload, Cancel, OGP upload and refused cases, then the
 * reused progress dialog and the device info panel. Each upload test starts the handler on the UI
 * thread through `start`, which returns a flag. The test then finds each dialog with `await`,
 * presses its buttons with `click`, and waits for the flag through `waitFor`. When no file is
 * given, the handler first shows a file chooser; with a file given, the first dialog is the
 * confirmation. `StubSender` drives `FileUploadDialog` directly, without a network. The window
 * helpers search every open window, so each step matches the first showing dialog of the wanted
 * type and title.
 */
package com.tallarix.gear.upload.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.ProductInfoResponse;
import com.tallarix.gear.sharecentre.OgpShareServer;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IFileUploadDialog;
import com.tallarix.gear.upload.SoftwareVersionInfo;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Software upload (HTTP to the stand-in receiver, OGP to a shared device, refusals) and the device info panel. */
public class FileUploadHandlerTest {

    @Test(timeout = 60000)
    public void uploadsAChosenFileToTheStandInReceiver() throws Exception {
        // The receiver writes each upload into this folder under its file name, which the final
        // comparison reads back.
        File store = Files.createTempDirectory("received").toFile();
        // Runs the receiver's source file with the running JDK's launcher, with arguments port 0
        // and the store folder; stderr is merged so the first line read comes from the same
        // stream.
        Process receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadReceiver.java",
                "0", store.getPath()).redirectErrorStream(true).start();
        try {
            String ready = new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine();
            String url = "http://localhost:" + ready.substring(ready.lastIndexOf(' ') + 1) + "/upload";
            // 0xFF12 holds the URL the confirm dialog shows. The 0xFF13 entry "Images<ext:bin>"
            // becomes the chooser filter "Images (*.bin)".
            XMLDevice device = TestSupport.device("<param oid=\"0xFF12\" type=\"STRING\" value=\"" + url + "\"/>"
                    + "<param oid=\"0xFF13\" type=\"STRING_ARRAY\"><value>Images&lt;ext:bin&gt;</value></param>");
            // 300000 random bytes, enough to need more than one socket write.
            File image = file("image.bin", 300000);

            // A null file makes the handler ask for one through the chooser dialog awaited next.
            AtomicBoolean done = start(new FileUploadHandler(device, null), null);
            JFileChooser chooser = find(await(Dialog.class, "Select file for upload to Test"), JFileChooser.class).get(0);
            assertEquals("Images (*.bin)", chooser.getFileFilter().getDescription());
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(image);
                chooser.approveSelection();
            });
            Window confirm = await(ConfirmUploadDialog.class, "Confirm upload to Test");
            // The confirm dialog lists the URL in a text field whose text starts with a space.
            assertTrue(texts(confirm).contains(" " + url));
            click(confirm, "Continue");
            Window result = await(Dialog.class, "Upload succeeded");
            assertEquals("Stored image.bin (300000 bytes).", find(result, JOptionPane.class).get(0).getMessage());
            click(result, "OK");
            // Waits until the handler has returned before reading the stored copy.
            waitFor(done::get);
            assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(store, "image.bin").toPath()));
        } finally {
            // Destroyed in finally so a failed assertion does not leave the receiver process
            // running.
            receiver.destroy();
        }
    }

    @Test(timeout = 60000)
    public void cancelStopsATransferWithoutAResult() throws Exception {
        // A receiver that never reads: the transfer can only end by Cancel.
        try (ServerSocket stalled = new ServerSocket(0)) {
            XMLDevice device = TestSupport.device("<param oid=\"0xFF12\" type=\"STRING\" value=\"http://localhost:"
                    + stalled.getLocalPort() + "/upload\"/>");
            // 32 << 20 is 33554432 bytes.
            AtomicBoolean done = start(new FileUploadHandler(device, null), file("big.bin", 32 << 20));
            click(await(ConfirmUploadDialog.class, null), "Continue");
            FileUploadDialog progress = await(FileUploadDialog.class, null);
            click(progress, "Cancel");
            // Also stops if a result dialog appears, so an unexpected result fails the assertion
            // rather than hanging until the timeout.
            waitFor(() -> done.get() || showing("Upload failed") || showing("Upload succeeded"));
            assertTrue("no result after Cancel", done.get() && progress.isCancelled());
        }
    }

    @Test(timeout = 60000)
    public void ogpUploadReachesTheSharedDeviceWhole() throws Exception {
        XMLDevice shared = TestSupport.device("<param oid=\"0x10\" type=\"INT32\" value=\"1\"/>");
        // A free port is found by binding a socket and releasing it; the share server then binds
        // that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        OgpShareServer server = new OgpShareServer(port);
        // Shares the device at index 0, the index the OgpDevice below connects to.
        server.shareDevice(0, shared);
        OgpDevice remote = new OgpDevice(new GearFrame("share", new ConnectionSettings("ogp")), "localhost", port, 0, true);
        try {
            AtomicBoolean done = start(new FileUploadHandler(remote, null), file("card.bin", 100000));
            Window confirm = await(ConfirmUploadDialog.class, null);
            // For OGP the confirm dialog shows the content type instead of a URL.
            assertTrue(texts(confirm).contains(" application/octet-stream"));
            click(confirm, "Continue");
            Window result = await(Dialog.class, "Upload succeeded");
            // After an OGP upload, the result dialog offers reboot choices; "Reboot Later" closes
            // it.
            click(result, "Reboot Later");
            waitFor(done::get);
            // The shared device's status text proves all 100000 bytes arrived.
            assertEquals("Received card.bin (100000 bytes)", shared.getStatusText());
        } finally {
            remote.close();
            // The remote connection is closed before the server it talks to.
            server.close();
        }
    }

    @Test(timeout = 60000)
    public void refusesDisabledOfflineAndNonHttpUploads() throws Exception {
        File image = file("x.bin", 10);
        XMLDevice disabled = TestSupport.device("<param oid=\"0xFF12\" type=\"STRING\" value=\"Disabled\"/>");
        // The value "Disabled" in 0xFF12 greys the button, and the handler then returns without
        // showing a dialog.
        assertTrue("the Upload button is greyed", disabled.isUploadDisabled());
        AtomicBoolean done = start(new FileUploadHandler(disabled, null), image);
        waitFor(done::get); // ends at once: no dialog blocks it

        File f = new File(Files.createTempDirectory("off").toFile(), "off.xml");
        Files.write(f.toPath(), "<device name=\"Off\"><params><param oid=\"0xFF12\" type=\"STRING\" value=\"http://localhost:1/u\"/></params></device>"
                .getBytes(StandardCharsets.UTF_8));
        // The instance initializer runs setState(false, true) right after construction, which the
        // handler reports as "Device Offline".
        XMLDevice offline = new XMLDevice(f) {
            {
                setState(false, true);
            }
        };
        done = start(new FileUploadHandler(offline, null), image);
        Window message = await(Dialog.class, "Device Offline");
        assertEquals("Cannot upload to an offline device.", find(message, JOptionPane.class).get(0).getMessage());
        click(message, "OK");
        waitFor(done::get);

        // An ftp URL is refused with "Upload not supported".
        done = start(new FileUploadHandler(TestSupport.device("<param oid=\"0xFF12\" type=\"STRING\" value=\"ftp://card/\"/>"), null), image);
        click(await(Dialog.class, "Upload not supported"), "OK");
        waitFor(done::get);
    }

    @Test(timeout = 60000)
    public void aReusedProgressDialogStartsEachSendAfresh() throws Exception {
        // One dialog is reused across four sends, each checked after the last.
        FileUploadDialog dialog = new FileUploadDialog(null);
        // An unknown length (-1) still completes and returns the sender's "OK".
        assertEquals("an unknown length", "OK", dialog.sendFile(new StubSender(-1, d -> { }, null)));
        TestSupport.flushUI();
        dialog.sendFile(new StubSender(1000, d -> {
            d.updatePercent(50);
            d.updateProgress(200);
        }, null));
        TestSupport.flushUI();
        // Percent and then bytes: the bar switches to byte units, so its maximum becomes the
        // length, 1000.
        assertEquals("bytes after percent are scaled to the length", 1000, find(dialog, JProgressBar.class).get(0).getMaximum());
        dialog.sendFile(new StubSender(1000, d -> {
            d.updatePercent(50);
            d.cancel();
        }, null));
        TestSupport.flushUI();
        try {
            // The sender's IOException is thrown from sendFile even though the send before it was
            // cancelled.
            dialog.sendFile(new StubSender(1000, d -> d.updatePercent(30), new IOException("lost")));
            fail("the failure after an earlier cancel");
        } catch (IOException e) {
            assertEquals("lost", e.getMessage());
        }
        TestSupport.flushUI();
        // The last send ended in percent updates, so the bar's maximum is back to 100.
        assertEquals("percent after a send that ended in percent", 100, find(dialog, JProgressBar.class).get(0).getMaximum());
    }

    /** Waits for its dialog, runs the steps on it, and ends with the failure or else "OK". */
    private static class StubSender implements IFileSender {
        private final int length;
        private final Consumer<FileUploadDialog> steps;
        private final IOException failure;
        /**
         * Set through setDialog before run; run dereferences it.
         */
        private FileUploadDialog dialog;

        StubSender(int length, Consumer<FileUploadDialog> steps, IOException failure) {
            this.length = length;
            this.steps = steps;
            this.failure = failure;
        }

        public void run() {
            // Spins until the dialog is showing, so the steps act on a visible dialog.
            while (!dialog.isShowing()) {
                Thread.onSpinWait();
            }
            steps.accept(dialog);
            // Hides the dialog once the steps are done.
            dialog.setVisible(false);
        }

        public String getDestination() { return "Test"; }
        public int getFileLength() { return length; }
        public String getFileName() { return "f.bin"; }
        /**
         * Only a FileUploadDialog is accepted; any other IFileUploadDialog would throw
         * ClassCastException.
         */
        public void setDialog(IFileUploadDialog d) { dialog = (FileUploadDialog) d; }
        public IOException getException() { return failure; }
        /**
         * null on failure, so a failing send has an exception and no return string.
         */
        public String getReturnString() { return failure == null ? "OK" : null; }
        /**
         * Does nothing: these tests cancel through the dialog instead.
         */
        public void cancel() { }
        public String getRebootOption() { return null; }
    }

    @Test
    public void infoPanelShowsTheInfoInItsRows() throws Exception {
        DeviceInfoPanel panel = new DeviceInfoPanel();
        // The five values fill the value rows in argument order.
        panel.updateInfo(new SoftwareVersionInfo("Card", "1.2", "3.4", "5.6", "7.8"));
        assertEquals(List.of("Product Name:", "Card", "Software Version:", "1.2", "Firmware Version:", "3.4",
                "Option Software:", "5.6", "Option Firmware:", "7.8"), rows(panel));
        // The five ProductInfoResponse values fill the same five rows, also in argument order.
        panel.updateInfo(new ProductInfoResponse("Acme", "HW2", "S123", "P9", "Card"));
        assertEquals(List.of("Product Name:", "Acme", "Software Version:", "HW2", "Firmware Version:", "S123",
                "Option Software:", "P9", "Option Firmware:", "Card"), rows(panel));
    }

    private static List<String> rows(DeviceInfoPanel panel) {
        return java.util.Arrays.stream(panel.getComponents())
                .map(c -> c instanceof JLabel ? ((JLabel) c).getText() : ((JTextField) c).getText()).toList();
    }

    private static File file(String name, int size) throws Exception {
        byte[] b = new byte[size];
        // Seeded with the size, so a given size always produces the same content.
        new Random(size).nextBytes(b);
        File f = new File(Files.createTempDirectory("up").toFile(), name);
        Files.write(f.toPath(), b);
        return f;
    }

    /** Runs the upload on the UI thread, as the Upload button does; the flag is set once the handler returns. */
    private static AtomicBoolean start(FileUploadHandler handler, File file) {
        AtomicBoolean done = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            // The flag is set only after doFileUpload returns, so a set flag means the whole
            // upload flow has ended.
            handler.doFileUpload(file, null);
            done.set(true);
        });
        return done;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        while (!condition.getAsBoolean()) {
            // Polls every 20 ms with no limit of its own; the test's timeout bounds it.
            Thread.sleep(20);
        }
        // Drains UI events left behind by the flow before the caller asserts.
        TestSupport.flushUI();
    }

    private static boolean showing(String title) {
        for (Window w : Window.getWindows()) {
            // Only dialogs that are currently showing count.
            if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a showing window of the type, with the title unless null. */
    private static <T extends Window> T await(Class<T> type, String title) throws Exception {
        while (true) {
            for (Window w : Window.getWindows()) {
                // With a title, the window is cast to Dialog to read it, so the type passed must
                // be a Dialog type.
                if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((Dialog) w).getTitle()))) {
                    return type.cast(w);
                }
            }
            // No limit here; each test's 60-second timeout ends a wait that never matches.
            Thread.sleep(20);
        }
    }

    private static <T extends Component> List<T> find(Window w, Class<T> type) {
        return TestSupport.find(List.<Component>of(w), type, c -> true);
    }

    private static List<String> texts(Window w) {
        return find(w, JTextField.class).stream().map(JTextField::getText).toList();
    }

    private static void click(Window w, String text) throws Exception {
        // Button text is trimmed so padded labels still match; the first match is clicked.
        JButton b = TestSupport.find(List.<Component>of(w), JButton.class, x -> text.equals(x.getText().trim())).get(0);
        // The click runs on the UI thread, and this call waits for it to finish.
        SwingUtilities.invokeAndWait(b::doClick);
    }
}
