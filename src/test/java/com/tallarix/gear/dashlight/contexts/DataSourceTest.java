/*
 * Tests how a layout embeds data sources: an element with contexttype='opengear' either carries
 * its own params as an internal device, or names through objectid a device file beside the layout
 * or a device that only appears later, and it can carry external objects. It also covers baseoid
 * addressing and the %...% placeholders in label names. Each test parses a layout, builds it
 * through TestSupport.build as if loaded from page.grid in a fresh temporary folder, and finds the
 * ParamView behind built components through their DataView client property. The page context is
 * closed after each test, which is what releases file devices the page shares.
 */
package com.tallarix.gear.dashlight.contexts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Data sources inside a layout: contexttype="opengear" elements, their params, base OIDs and placeholders. */
public class DataSourceTest {

    /**
     * Top-level components of the current build; JUnit creates a new instance for each test, so it
     * starts empty.
     */
    private final List<Component> built = new ArrayList<>();
    /**
     * Set by build and closed by close(); a test that closes the page itself sets it to null so it
     * is not closed twice.
     */
    private DevicePageContext page;
    private File dir;

    @Before
    public void folder() throws Exception {
        dir = Files.createTempDirectory("layout").toFile();
    }

    @After
    public void close() throws Exception {
        if (page != null) {
            SwingUtilities.invokeAndWait(page::close);
        }
    }

    /** Builds the layout on the device's page context, as loaded from a file in a temporary folder. */
    private Element build(XMLDevice device, String xml) throws Exception {
        Element layout = TestSupport.parse(xml);
        // page.grid is never created; its URL only gives relative names, such as objectid or an eo
        // url, a folder to resolve against.
        page = TestSupport.build(device, layout, new File(dir, "page.grid").toURI().toURL(), built);
        return layout;
    }

    private List<ParamView> views() {
        List<ParamView> found = new ArrayList<>();
        // Several components may share one view, so views are deduplicated, keeping first-found
        // order, which the tests index by.
        for (JComponent c : TestSupport.find(built, JComponent.class, c -> c.getClientProperty("DataView") instanceof ParamView)) {
            ParamView v = (ParamView) c.getClientProperty("DataView");
            if (!found.contains(v)) {
                found.add(v);
            }
        }
        return found;
    }

    private List<String> labels() {
        List<String> texts = new ArrayList<>();
        TestSupport.find(built, JLabel.class, l -> true).forEach(l -> texts.add(l.getText()));
        return texts;
    }

    /**
     * Returns the first param element under the layout whose oid text matches exactly, or null; in
     * these layouts a data source's definition comes before the reference to it, so the definition
     * is returned.
     */
    private static Element param(Element layout, String oid) {
        NodeList nl = layout.getElementsByTagName("param");
        for (int i = 0; i < nl.getLength(); i++) {
            if (oid.equals(((Element) nl.item(i)).getAttribute("oid"))) {
                return (Element) nl.item(i);
            }
        }
        return null;
    }

    @Test
    public void anInternalDataSourceKeepsItsEditsInTheLayout() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x1' type='INT32' value='5'/>");
        // The host device has 0x1 at 5 while the data source defines 0x1 at 25, so the value read
        // shows which param the view is bound to.
        Element layout = build(device, "<abs><abs contexttype='opengear'><params>"
                + "<param oid='0x1' name='Level' type='INT32' value='25'/>"
                + "<param oid='0x2' name='Temp' type='INT32' value='3' stateless='true'/>"
                + "<param oid='0x3' name='Row' type='STRUCT'><value><param oid='1' name='Gain' type='INT32' value='4'/></value></param>"
                + "</params><param oid='0x1'/></abs></abs>");
        Param<?> level = views().get(0).getParam();
        // The view edits the internal device's own param, not a local copy shadowing it.
        assertTrue(level.getParamOwner() instanceof DummyDevice);
        assertEquals(25, level.getValue(0));
        DummyDevice internal = (DummyDevice) level.getParamOwner();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Changes run on the UI thread; 0x2 is stateless, so its change must not reach the
                // layout, and 0x3.1, member 1 of the struct, is reached through the context stored
                // on the first data view's component.
                level.requestChange(77, 0);
                internal.getParam(OIDUtils.getFrom(0x2)).requestChange(9, 0);
                Object inner = TestSupport.find(built, JComponent.class, c -> c.getClientProperty("DataView") != null).get(0)
                        .getClientProperty("populatedContext");
                DefaultParamSource.getParamSource().getParam((ISimpleContext) inner, OIDUtils.getFrom("0x3.1")).requestChange(8, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Edits are written back into the layout as attribute text and the page is flagged
        // dirty-data, while the host device's own 0x1 keeps 5.
        assertEquals("77", param(layout, "0x1").getAttribute("value"));
        assertEquals("3", param(layout, "0x2").getAttribute("value"));
        Element row = (Element) param(layout, "0x3").getElementsByTagName("value").item(0);
        assertEquals("8", ((Element) row.getElementsByTagName("param").item(0)).getAttribute("value"));
        assertEquals(Boolean.TRUE, page.getAttribute("dirty-data"));
        assertEquals(5, device.getParam(OIDUtils.getFrom(0x1)).getValue(0));
    }

    @Test
    public void aFileBesideTheLayoutIsOpenedOnceSharedAndReleasedByTheLastContext() throws Exception {
        File file = new File(dir, "other.ogd");
        Files.write(file.toPath(), "<device name='Other' id='other-1'><params><param oid='0x10' type='INT32' value='7'/></params></device>"
                .getBytes(StandardCharsets.UTF_8));
        // The same data source appears twice, both naming other.ogd relative to the layout's
        // folder.
        String shared = "<abs contexttype='opengear' objectid='other.ogd'><param oid='0x10'/></abs>";
        build(TestSupport.device(""), "<abs>" + shared + shared + "</abs>");
        List<ParamView> views = views();
        assertEquals(2, views.size());
        Param<?> volume = views.get(0).getParam();
        // Both views hold the very same Param, so the file was opened once for both.
        assertSame(volume, views.get(1).getParam());
        Device other = (Device) volume.getParamOwner();
        File backup = new File(dir, "other.ogd.bak");
        // Opening the file leaves a .bak copy beside it, which must be gone once the last user
        // closes.
        assertTrue(backup.exists());
        SwingUtilities.invokeAndWait(() -> {
            try {
                volume.requestChange(3, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The change is saved to the file at once; the check looks for the value attribute as
        // written out with double quotes.
        assertTrue("autosave", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("value=\"3\""));
        // Closing the page drops the last reference, so the backup is removed and the device is
        // closed.
        SwingUtilities.invokeAndWait(page::close);
        page = null;
        assertFalse(backup.exists());
        assertTrue(other.isClosed());
    }

    @Test
    public void aReplacedTrackerClosingLastLeavesTheManagerClosable() throws Exception {
        File file = new File(dir, "other.ogd");
        Files.write(file.toPath(), "<device name='Other' id='other-1'/>".getBytes(StandardCharsets.UTF_8));
        // Two trackers are made for the same file on one manager, then closed in reverse order;
        // the test passes if closing the manager afterwards throws nothing.
        DeviceReferenceTrackerManager trackers = new DeviceReferenceTrackerManager();
        DeviceReferenceTracker replaced = new DeviceReferenceTracker(trackers, file, null);
        new DeviceReferenceTracker(trackers, file, null).forceClose();
        replaced.forceClose();
        trackers.close();
    }

    @Test
    public void aMissingObjectidGivesAPlaceholderRebuiltWhenTheDeviceAppears() throws Exception {
        XMLDevice device = TestSupport.device("");
        // No open device has id late-1 yet, so a placeholder label is built instead of any view.
        build(device, "<abs><abs contexttype='opengear' objectid='late-1'><param oid='0x10'/></abs></abs>");
        assertTrue(labels().contains("Data source not found: late-1"));
        assertTrue(views().isEmpty());
        File late = new File(dir, "late.ogd");
        Files.write(late.toPath(), "<device name='Late' id='late-1'><params><param oid='0x10' type='INT32' value='1'/></params></device>"
                .getBytes(StandardCharsets.UTF_8));
        // Opens the file as a file-discovery connection on the shared manager, then fires a
        // device-changed event so the page can find the device and rebuild.
        ConnectionSettings cs = new ConnectionSettings(DashboardSettings.DISCOVERY_FILE);
        cs.setPersistentSetting(DashboardSettings.SETTING_FILE, late.getPath());
        DashboardSettings.getFrameConnectionManager().openConnection(cs);
        Device found = DashboardSettings.getFrameConnectionManager().locateDevice("late-1");
        found.fireDeviceChanged();
        // The rebuild happens asynchronously; polls up to 100 rounds of 50 ms.
        for (int i = 0; i < 100 && views().isEmpty(); i++) {
            Thread.sleep(50);
            TestSupport.flushUI();
        }
        assertSame(found, views().get(0).getParam().getParamOwner());
        // The device was opened on the shared manager, so it is closed here; the @After method
        // only closes the page.
        found.close();
    }

    @Test
    public void externalObjectsComeFromAFileOrInlineBase64() throws Exception {
        // The inline object is gzip-compressed and then base64-encoded, matching encoding='base64'
        // with zip='true'.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("inline".getBytes(StandardCharsets.UTF_8));
        }
        String b64 = Base64.getEncoder().encodeToString(zipped.toByteArray());
        build(TestSupport.device(""), "<abs><abs contexttype='opengear'><params><param oid='0x1' type='INT32' value='1'/></params>"
                + "<eo oid='1' type='file' url='data.bin'/><eo oid='2' type='file' encoding='base64' zip='true'>" + b64 + "</eo>"
                + "<param oid='0x1'/></abs></abs>");
        // data.bin is written after the build, so the check passes only because the bytes are read
        // when requested rather than at build time.
        Files.write(new File(dir, "data.bin").toPath(), new byte[] {1, 2, 3});
        DummyDevice internal = (DummyDevice) views().get(0).getParam().getParamOwner();
        assertArrayEquals(new byte[] {1, 2, 3}, internal.getExternalObject(1).getBytes(false));
        assertEquals("inline", new String(internal.getExternalObject(2).getBytes(false), StandardCharsets.UTF_8));
    }

    @Test
    public void baseOidsAddressParamsUnderTheBaseAndCanBeRetargeted() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x100.1' type='INT32' value='1'/><param oid='0x200.1' type='INT32' value='2'/>"
                + "<param oid='0x300' type='STRUCT'><value><param oid='2' type='INT32' value='3'/></value></param>");
        // '.1' under baseoid 0x100 resolves to 0x100.1; under 0x300, oid '2' with relative='true'
        // is struct member 2 with value 3; the button's script moves the abs with id ch to base
        // 0x200.
        build(device, "<abs><abs id='ch' baseoid='0x100'><param oid='.1'/><label name='base %baseoid%'/></abs>"
                + "<abs baseoid='0x300'><param oid='2' relative='true'/></abs>"
                + "<button name='B' onclick=\"params.setBaseOid('ch', '0x200');\"/></abs>");
        assertEquals(OIDUtils.getFrom("0x100.1"), views().get(0).getParam().getOid());
        assertEquals(3, views().get(1).getParam().getValue(0));
        assertTrue(labels().contains("base 0x100"));
        SwingUtilities.invokeAndWait(() -> TestSupport.find(built, AbstractButton.class, b -> "B".equals(b.getText())).get(0).doClick());
        // Waits until the first view no longer shows 1, the value of 0x100.1, for at most 100
        // rounds of 50 ms.
        for (int i = 0; i < 100 && views().get(0).getParam().getValue(0).equals(1); i++) {
            Thread.sleep(50);
            TestSupport.flushUI();
        }
        assertEquals(OIDUtils.getFrom("0x200.1"), views().get(0).getParam().getOid());
    }

    @Test
    public void placeholdersNameTheFrameSlotBaseAndWidget() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x10' type='INT32' value='42'/>");
        // %frame% and %slot 0% give the frame's and the device's primary identifiers,
        // %value[0x10][0]% gives 42 and %baseoid% the enclosing base; inside the widget, %widget%
        // gives its id w1 and %widget-path% the layout's URL, with a bracketed name resolved
        // beside it.
        build(device, "<abs><label name='%frame%|%slot 0%|%value[0x10][0]%'/><abs baseoid='0x10'><label name='b=%baseoid%'/></abs>"
                + "<widgetdescriptor id='ph'><label name='%widget%|%widget-path%|%widget-path[x.png]%'/></widgetdescriptor>"
                + "<widget widgetid='ph' id='w1'/></abs>");
        List<String> texts = labels();
        assertTrue(texts.toString(), texts.contains(device.getFrame().getPrimaryIdentifier() + "|" + device.getPrimaryIdentifier() + "|42"));
        assertTrue(texts.contains("b=0x10"));
        String url = new File(dir, "page.grid").toURI().toString();
        assertTrue(texts.toString(), texts.contains("w1|" + url + "|" + url.replace("page.grid", "x.png")));
    }
}
