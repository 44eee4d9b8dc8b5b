package com.tallarix.gear;

import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.datasafe.XMLDevice;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/** Shared test helpers: devices from XML text, pages built on a real device context. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Parses XML text into its document element. */
    public static Element parse(String xml) throws Exception {
        return XMLUtils.getSecuredDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** Writes a device file (the XML form) into a temporary folder and opens it. */
    public static XMLDevice device(String paramsXml) throws Exception {
        return new XMLDevice(deviceFile(paramsXml));
    }

    /** Writes a device file holding the params into a new temporary folder. */
    public static File deviceFile(String paramsXml) throws Exception {
        OpenGearContextFactory.getSingleton().register();
        File f = new File(Files.createTempDirectory("dev").toFile(), "test.xml");
        Files.write(f.toPath(), ("<device name='Test' id='test-1'><params>" + paramsXml + "</params></device>")
                .getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Builds the layout element on the device's own page context, on the UI thread; returns the context. */
    public static DevicePageContext build(XMLDevice device, Element layout, List<Component> out) throws Exception {
        return build(device, layout, null, out);
    }

    /** The same, for a layout read from the file at src (null: from no file). */
    public static DevicePageContext build(XMLDevice device, Element layout, URL src, List<Component> out) throws Exception {
        DevicePageContext[] ctx = new DevicePageContext[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                ctx[0] = new DevicePageContext(null, device, layout);
                if (src != null) {
                    layout.setUserData("srcurl", src, null);
                    ctx[0].putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "srcurl", src);
                }
                Component[] built = ctx[0].getOglmlElementFactory().getStyledElement(layout, ctx[0]);
                if (built != null) {
                    for (Component c : built) {
                        out.add(c);
                    }
                }
                ctx[0].runOnLoads(null);
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        return ctx[0];
    }

    /** Finds every component below the roots (roots included) that matches. */
    public static <T extends Component> List<T> find(List<Component> roots, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<T>();
        for (Component c : roots) {
            collect(c, type, test, found);
        }
        return found;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> found) {
        if (type.isInstance(c) && test.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, test, found);
            }
        }
    }

    /** Waits until the UI thread has run everything queued so far. */
    public static void flushUI() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }
}
