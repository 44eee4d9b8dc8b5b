/*
 * Exercises the file-download param editor end to end: a device file gets a param whose value 7 is
 * a choice keyed to log.txt, plus an inline base64 eo element with oid 7, and the built page's
 * Save button is clicked. Because the save dialog is modal, the click is queued with invokeLater
 * while the test thread finds the JFileChooser by polling open windows, drives it on the UI
 * thread, and waits for every dialog to close before checking the file. Approving must write the
 * object's bytes exactly; cancelling must write nothing.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.datasafe.XMLDevice;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** File download (widget 18): Save asks for a file and writes the external object the param names. */
public class ParamEditorFileDownloadTest {
    /**
     * Two lines of UTF-8 text, so the saved bytes can be compared byte for byte.
     */
    private static final byte[] LOG = "boot OK\ngain 42\n".getBytes(StandardCharsets.UTF_8);

    /** Waits for the save dialog the Save button opened. */
    private static JFileChooser chooser() throws Exception {
        // Up to 200 rounds of 100 ms, about twenty seconds; only showing windows are searched, so
        // a chooser from the earlier click that has closed is not returned.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                List<JFileChooser> found = w.isShowing() ? TestSupport.find(List.<Component>of(w), JFileChooser.class, c -> true) : List.of();
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no save dialog");
    }

    /** Waits until no dialog shows any more and the UI thread is idle. */
    private static void awaitDialogsClosed() throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean showing = false;
            for (Window w : Window.getWindows()) {
                // Only a showing JDialog counts, so ordinary frames don't hold up the wait.
                showing |= w.isShowing() && w instanceof javax.swing.JDialog;
            }
            if (!showing) {
                // Flushing after the dialogs close lets work queued on the UI thread as they
                // closed run before the caller checks the result.
                TestSupport.flushUI();
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("a dialog stays open");
    }

    @Test
    public void saveWritesTheNamedObjectAndCancelWritesNothing() throws Exception {
        File file = TestSupport.deviceFile("<param oid='0x70' name='Log' type='INT32' widget='18' constrainttype='INT_CHOICE' "
            + "value='7'><choice key='7'>log.txt</choice></param>");
        String eo = "<eo oid='7' type='data-file' encoding='base64'>" + Base64.getEncoder().encodeToString(LOG) + "</eo>";
        // The eo element is spliced in before the closing device tag because deviceFile only wraps
        // params; its oid 7 matches the param's value.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("</device>", eo + "</device>"));
        List<Component> built = new ArrayList<Component>();
        TestSupport.build(new XMLDevice(file), TestSupport.parse("<abs><param oid='0x70'/></abs>"), built);
        JButton save = TestSupport.find(built, JButton.class, b -> "Save".equals(b.getText())).get(0);
        File saved = new File(Files.createTempDirectory("dl").toFile(), "saved.txt");

        // invokeLater rather than invokeAndWait: the click opens a modal dialog that blocks the UI
        // thread's call until closed, so the test thread must stay free to find and drive it.
        SwingUtilities.invokeLater(save::doClick);
        JFileChooser chooser = chooser();
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(saved);
            chooser.approveSelection();
        });
        awaitDialogsClosed();
        assertArrayEquals(LOG, Files.readAllBytes(saved.toPath()));

        // A second click on the same button; the file is named in the chooser but the choice is
        // cancelled, so it must not exist afterwards.
        File cancelled = new File(saved.getParentFile(), "cancelled.txt");
        SwingUtilities.invokeLater(save::doClick);
        JFileChooser again = chooser();
        SwingUtilities.invokeAndWait(() -> {
            again.setSelectedFile(cancelled);
            again.cancelSelection();
        });
        awaitDialogsClosed();
        assertFalse(cancelled.exists());
    }
}
