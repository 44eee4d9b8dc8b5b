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

    @Test(expected = java.io.FileNotFoundException.class)
    public void aMissingDeviceFileIsRefused() throws Exception {
        DashlightMain.openDevice(new File("examples/missing.ogd"));
    }
}
