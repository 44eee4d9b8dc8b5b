package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.device.Device;

import java.awt.Component;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** The start: open the example device file and show its page. */
public class DashlightMainTest {

    @Test
    public void opensTheExampleAndShowsItsSummary() throws Exception {
        Device device = DashlightMain.openDevice(new File("examples/demo.ogd"));
        assertEquals("Demo Card", device.getDeviceName());
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = DashlightMain.showPage(device, null);
            frame[0].setVisible(true);
        });
        try {
            List<JLabel> online = Collections.emptyList();
            for (int i = 0; i < 100 && online.isEmpty(); i++) {
                Thread.sleep(100);
                TestSupport.flushUI();
                online = TestSupport.find(List.<Component>of(frame[0].getContentPane()), JLabel.class,
                        l -> "ONLINE".equals(l.getText()));
            }
            assertFalse("the summary shows the device ONLINE", online.isEmpty());
            assertTrue(frame[0].getTitle().contains("Demo Card"));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    @Test
    public void aLayoutNamedRelativelyByTheDeviceFindsFilesBesideIt() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("start").toFile();
        write(new File(dir, "host.xml"), "<device name='Host' id='host-1'><params>"
                + "<param oid='0xFF0E' name='Layout' type='STRING' value='lay.grid'/></params></device>");
        write(new File(dir, "other.xml"), "<device name='Other' id='other-1'><params>"
                + "<param oid='0x10' name='Volume' type='STRING' value='seven'/></params></device>");
        write(new File(dir, "lay.grid"), "<abs><abs left='0' top='0' width='300' height='40' contexttype='opengear'"
                + " objectid='other.xml'><param left='0' top='0' width='300' height='30' oid='0x10'/></abs></abs>");
        Device device = DashlightMain.openDevice(new File(dir, "host.xml"));
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = DashlightMain.showPage(device, null);
            frame[0].setVisible(true);
        });
        try {
            List<JTextComponent> shown = Collections.emptyList();
            for (int i = 0; i < 100 && shown.isEmpty(); i++) {
                Thread.sleep(100);
                TestSupport.flushUI();
                shown = TestSupport.find(List.<Component>of(frame[0].getContentPane()), JTextComponent.class,
                        f -> "seven".equals(f.getText()));
            }
            assertFalse("the param of the device file beside the layout is shown", shown.isEmpty());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    private static void write(File f, String text) throws Exception {
        java.nio.file.Files.write(f.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void aMissingDeviceFileIsRefused() throws Exception {
        DashlightMain.openDevice(new File("examples/missing.ogd"));
    }
}
