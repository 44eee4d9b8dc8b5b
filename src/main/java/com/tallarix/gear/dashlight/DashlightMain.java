package com.tallarix.gear.dashlight;

import com.tallarix.common.graphnav.ui.PageEditor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.file.AbstractFileDeviceFactory;
import com.tallarix.gear.style.OGLMLDevicePage;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the program: opens the device file named on the command line and shows its OGLML page
 * in a window. An optional second argument names a layout file that overrides the device's own.
 * The system property {@value #SETTINGS_PROPERTY} names a dashboard settings XML
 * ({@link SettingsLoaderXml}): its frame connections are opened at start and the open ones are
 * written back to it when the window closes.
 */
public class DashlightMain {
    public static final String SETTINGS_PROPERTY = "dashlight.settings";

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args[0].isEmpty()) {
            System.err.println("Usage: DashlightMain [-D" + SETTINGS_PROPERTY + "=<settings.xml>] <device file (.ogd, .json, .xml)> [layout file]");
            System.exit(2);
        }
        Device device;
        try {
            device = openDevice(new File(args[0]));
        } catch (Exception e) {
            System.err.println("Cannot open device file " + args[0] + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        IXMLLayoutDescriptor layout = null;
        if (args.length > 1 && !args[1].isEmpty()) {
            File layoutFile = new File(args[1]);
            if (!layoutFile.isFile()) {
                System.err.println("Layout file not found: " + args[1]);
                System.exit(1);
            }
            layout = new XMLLayoutDescriptor(layoutFile);
        }
        String settingsPath = System.getProperty(SETTINGS_PROPERTY, "");
        final File settings = settingsPath.isEmpty() ? null : new File(settingsPath);
        if (settings != null && settings.isFile()) {
            try (InputStream in = new FileInputStream(settings)) {
                new SettingsLoaderXml().loadSettings(in);
            } catch (Exception e) {
                System.err.println("Cannot read settings " + settings + ": " + e.getMessage());
                System.exit(1);
            }
        }
        final IXMLLayoutDescriptor descriptor = layout;
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = showPage(device, descriptor);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    if (settings != null) {
                        try (OutputStream out = new FileOutputStream(settings)) {
                            new SettingsLoaderXml().saveSettings(DashboardSettings.getFrameConnectionManager(), out);
                        } catch (Exception ex) {
                            System.err.println("Cannot write settings " + settings + ": " + ex.getMessage());
                        }
                    }
                    System.exit(0);
                }
            });
            frame.setVisible(true);
        });
    }

    /**
     * Opens a device file as DeviceReferenceTrackerManager does: through the file device factory
     * that reads its kind of file. The program's parts are registered first.
     */
    public static Device openDevice(File file) throws Exception {
        OpenGearContextFactory.getSingleton().register();
        if (!file.isFile()) {
            throw new java.io.FileNotFoundException("no such file");
        }
        AbstractFileDeviceFactory factory = AbstractFileDeviceFactory.getDeviceFactory(file);
        if (factory == null) {
            throw new IllegalArgumentException("no device factory reads this kind of file");
        }
        Device device = factory.createDevice(file);
        if (device == null) {
            throw new IllegalArgumentException("the file holds no device");
        }
        return device;
    }

    /**
     * Builds the window holding the device's page, with the edit mode's toolbar. Closing the window closes the page and saves a
     * dirty XMLDevice.
     */
    public static JFrame showPage(final Device device, IXMLLayoutDescriptor layout) {
        final OGLMLDevicePage page = new OGLMLDevicePage(null, null, device, layout, null, false, true, null);
        final JFrame frame = new JFrame(page.getName());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        page.setCloseAction(frame::dispose);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                page.close();
                if (device instanceof XMLDevice && ((XMLDevice) device).isDirty()) {
                    ((XMLDevice) device).save();
                }
            }
        });
        frame.getContentPane().add(page);
        frame.getContentPane().add(new PageEditor(page, OpenGearContextFactory.getSingleton()).getToolBar(), BorderLayout.NORTH);
        frame.setSize(900, 700);
        frame.setLocationByPlatform(true);
        return frame;
    }
}
