/*
 * Tests how widget descriptors are found, how a widget binds its params under a base OID and
 * answers script calls, and how its config values are read and stored. Each test makes a temporary
 * folder in `dir`, then builds a layout through `build`, which records the page context in `pages`
 * and every built component in `built`. The helpers `labels`, `widget` and `viewParam` search
 * `built` to check the result. Param changes and button clicks run on the Swing UI thread, and
 * `TestSupport.flushUI` drains queued UI work before values are read. The `@After` method closes
 * every page context that was built.
 */
package com.tallarix.gear.style.elementfactories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.awt.Component;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/** Widgets: where descriptors are found, a widget on its base OID with its script API, and its stored config. */
public class WidgetTest {

    private static final String STRIP = "<widgetdescriptor id='strip'><params><param oid='0x7F01' type='STRING' value='T'/></params>"
            + "<abs><ogscript>function f(a) { return params.getValue('.1', 0) + a; }</ogscript><param oid='.1'/></abs></widgetdescriptor>";

    /**
     * Collects every component from every build of the current test, which labels() and widget()
     * search; tests clear it before building again so only the newest layout is searched.
     */
    private final List<Component> built = new ArrayList<>();
    private final List<DevicePageContext> pages = new ArrayList<>();
    /**
     * A temporary folder made by each test; the layout URL points at page.grid inside it, so
     * descriptor files written here count as lying beside the layout.
     */
    private File dir;

    @After
    public void close() throws Exception {
        for (DevicePageContext p : pages) {
            // Each context is closed on the UI thread, and each close finishes before the next
            // begins.
            SwingUtilities.invokeAndWait(p::close);
        }
    }

    /** Builds the layout on the device's page context, as loaded from page.grid in the folder. */
    private Element build(XMLDevice device, String xml) throws Exception {
        Element layout = TestSupport.parse(xml);
        // page.grid is never written by these tests; only its URL gives the layout a location for
        // resolving files.
        pages.add(TestSupport.build(device, layout, new File(dir, "page.grid").toURI().toURL(), built));
        return layout;
    }

    private List<String> labels() {
        List<String> texts = new ArrayList<>();
        // The predicate accepts every label, so the list holds all label texts in the order find
        // returns them, which the ordered assertions compare against.
        TestSupport.find(built, JLabel.class, l -> true).forEach(l -> texts.add(l.getText()));
        return texts;
    }

    private Widget widget(String id) {
        // Takes the first widget with that element id; an id that was not built makes get(0) throw
        // IndexOutOfBoundsException.
        return TestSupport.find(built, Widget.class, w -> id.equals(w.getElementId())).get(0);
    }

    private static Param<?> viewParam(Widget w) {
        // The param behind a widget is reached through the first component whose "DataView" client
        // property holds a ParamView.
        JComponent c = TestSupport.find(List.of(w), JComponent.class, v -> v.getClientProperty("DataView") instanceof ParamView).get(0);
        return ((ParamView) c.getClientProperty("DataView")).getParam();
    }

    private static void write(File f, String text) throws Exception {
        // Creating the parent folders first lets targets such as widgets/a.xml be written into a
        // fresh temporary folder.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String descriptor(String id, String label) {
        return "<widgetdescriptor id='" + id + "'><label name='" + label + "'/></widgetdescriptor>";
    }

    @Test
    public void descriptorsAreFoundInTheLayoutThenTheDeviceThenTheGlobalRegistry() throws Exception {
        dir = Files.createTempDirectory("widgets").toFile();
        // The ids overlap on purpose: lo-layout is defined in the layout and the device, lo-dev in
        // the device and the global registry, and lo-glob only globally, so each label shows which
        // source won.
        GlobalWidgetRegistry.getSharedRegistry().registerDescriptors(WidgetDescriptor.getDescriptors(null,
                "<widgets>" + descriptor("lo-dev", "global") + descriptor("lo-glob", "global") + "</widgets>"));
        // The device's 65300 param carries a whole descriptor document as escaped XML in its
        // string value.
        XMLDevice device = TestSupport.device("<param oid='65300' type='STRING' value=\"&lt;?xml version='1.0'?&gt;&lt;widgets&gt;"
                + "&lt;widgetdescriptor id='lo-layout'&gt;&lt;label name='device'/&gt;&lt;/widgetdescriptor&gt;"
                + "&lt;widgetdescriptor id='lo-dev'&gt;&lt;label name='device'/&gt;&lt;/widgetdescriptor&gt;&lt;/widgets&gt;\"/>");
        String widgets = "<widget widgetid='lo-layout'/><widget widgetid='lo-dev'/><widget widgetid='lo-glob'/>";
        build(device, "<abs><widgets>" + descriptor("lo-layout", "layout") + "</widgets>" + widgets + "</abs>");
        // Layout beats device and device beats global: lo-layout shows "layout", lo-dev shows
        // "device", lo-glob shows "global".
        assertEquals(List.of("layout", "device", "global"), labels());

        // The device param may name a file (beside the device file); a change of the param reloads it.
        write(new File(new URI(device.getBaseURL()).getPath(), "mine.xml"), "<widgets>" + descriptor("lo-dev", "file") + "</widgets>");
        // The change is requested on the UI thread; checked exceptions are wrapped because the
        // Runnable cannot throw them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                device.getParam(OIDUtils.getFrom(65300)).requestChange("mine.xml", 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Param listeners hear the change on the devices' update thread.
        java.util.concurrent.CountDownLatch heard = new java.util.concurrent.CountDownLatch(1);
        // The countdown is queued on the update thread after the change; await's boolean result is
        // ignored, so a timeout falls through to the assertion below.
        device.getUpdateNotificationThread().invokeLater(heard::countDown);
        heard.await(10, java.util.concurrent.TimeUnit.SECONDS);
        // Cleared so labels() sees only the page about to be rebuilt.
        built.clear();
        build(device, "<abs><widget widgetid='lo-dev'/></abs>");
        // lo-dev now comes from mine.xml instead of from the param's inline document.
        assertEquals(List.of("file"), labels());

        // An internal data source also finds the widgets/ folder and the folder beside its layout.
        write(new File(dir, "widgets/a.xml"), descriptor("lo-folder", "folder"));
        write(new File(dir, "b.xml"), descriptor("lo-beside", "beside"));
        built.clear();
        // Both descriptor files lie under dir, next to page.grid: one in the widgets/ subfolder
        // and one directly beside it.
        build(device, "<abs contexttype='opengear'><widget widgetid='lo-folder' id='wf'/><widget widgetid='lo-beside'/></abs>");
        assertEquals(List.of("folder", "beside"), labels());
        // wf's descriptor came from dir/widgets, so "x.png" resolves to a file URI inside that
        // folder.
        assertEquals(new File(dir, "widgets/x.png").toURI().toString(), widget("wf").getWidgetRelativeURL("x.png"));
    }

    @Test
    public void aWidgetDrivesItsParamsUnderItsBaseOidAndAnswersScripts() throws Exception {
        dir = Files.createTempDirectory("widgets").toFile();
        // Each base OID holds a '.1' param, with 10 under 0x100 and 90 under 0x200. 0x10 receives
        // script output, and 0x20 holds the text 0x100 for the expansion later.
        XMLDevice device = TestSupport.device("<param oid='0x100.1' type='INT32' value='10'/><param oid='0x200.1' type='INT32' value='90'/>"
                + "<param oid='0x10' type='STRING' value=''/><param oid='0x20' type='STRING' value='0x100'/>");
        // Both widgets use the STRIP descriptor, so its relative '.1' param resolves under each
        // widget's own base OID; the buttons write their results into 0x10.
        build(device, "<abs>" + STRIP + "<widget widgetid='strip' baseoid='0x100' id='A'/><widget widgetid='strip' baseoid='0x200' id='B'/>"
                + "<button name='ask' onclick=\"var w = ogscript.getElementsById('A')[0];"
                + " params.setValue(0x10, 0, w.call('f', 'x') + ' ' + w.getConfigParam(0x7F01, 0).getValue());\"/>"
                + "<button name='move' onclick=\"params.setValue(0x10, 0, '' + params.setBaseOid('B', '0x100'));\"/></abs>");
        Param<?> a = viewParam(widget("A"));
        // The descriptor's '.1' joined to base 0x100 gives 0x100.1.
        assertEquals(OIDUtils.getFrom("0x100.1"), a.getOid());
        assertEquals(OIDUtils.getFrom("0x200.1"), viewParam(widget("B")).getOid());
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A change through A's view must write only under A's base; the next two
                // assertions show 0x100.1 is 11 and B's 0x200.1 stays 90.
                a.requestChange(11, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(11, device.getParam(OIDUtils.getFrom("0x100.1")).getValue(0));
        assertEquals(90, device.getParam(OIDUtils.getFrom("0x200.1")).getValue(0));
        SwingUtilities.invokeAndWait(() -> TestSupport.find(built, AbstractButton.class, b -> "ask".equals(b.getText())).get(0).doClick());
        TestSupport.flushUI();
        // f('x') reads 11 from '.1' and appends "x", giving "11x"; the config param 0x7F01 keeps
        // the descriptor default "T", so the text is "11x T".
        assertEquals("11x T", device.getParam(OIDUtils.getFrom(0x10)).getValue(0));
        SwingUtilities.invokeAndWait(() -> widget("A").setBaseOid("0x200"));
        // After A moves to 0x200, its '.1' reads 90, so f('y') gives "90y".
        assertEquals("90y", widget("A").call("f", "y"));

        // A base OID set at run time outlives a rebuild, and one the fixer expands reaches the widget's context expanded.
        SwingUtilities.invokeAndWait(() -> {
            try {
                widget("A").rebuild(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The rebuild keeps the run-time base 0x200 rather than the layout's 0x100, so f('z')
        // still reads 90.
        assertEquals("90z", widget("A").call("f", "z"));
        SwingUtilities.invokeAndWait(() -> widget("A").setBaseOid("%value[0x20][0]%"));
        // %value[0x20][0]% expands to 0x20's value "0x100", so '.1' reads 11 again and f('w')
        // gives "11w".
        assertEquals("11w", widget("A").call("f", "w"));
        SwingUtilities.invokeAndWait(() -> TestSupport.find(built, AbstractButton.class, b -> "move".equals(b.getText())).get(0).doClick());
        TestSupport.flushUI();
        // setBaseOid returns a boolean, and '' + true writes the text "true" into 0x10.
        assertEquals("setting a widget's base OID succeeds", "true", device.getParam(OIDUtils.getFrom(0x10)).getValue(0));
    }

    @Test
    public void configValuesAreReadFromAndStoredInTheWidgetElement() throws Exception {
        dir = Files.createTempDirectory("widgets").toFile();
        XMLDevice device = TestSupport.device("<param oid='0x100.1' type='INT32' value='10'/>");
        // A carries a stored config that overrides the descriptor's 0x7F01 default; B carries none
        // and falls back to "T".
        Element layout = build(device, "<abs>" + STRIP + "<widget widgetid='strip' baseoid='0x100' id='A'>"
                + "<config><params><param oid='0x7F01' value='Stored'/></params></config></widget>"
                + "<widget widgetid='strip' baseoid='0x100' id='B'/></abs>");
        assertEquals("Stored", widget("A").getConfigParam(0x7F01, 0).getValue());
        assertEquals("T", widget("B").getConfigParam(0x7F01, 0).getValue());

        // A whole value stored off the UI thread reaches the widget element only on the UI thread.
        Param<?> config = widget("B").getConfigParam(0x7F01, 0).getRawParam();
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Parks the UI thread on the latch, so anything the change queues for the UI thread cannot
        // run before the element is checked.
        SwingUtilities.invokeLater(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        Element b = (Element) layout.getElementsByTagName("widget").item(1);
        int configs;
        try {
            // The array form sets the whole value from the test thread, not the UI thread.
            config.requestChange(new Object[] {"Later"});
            configs = b.getElementsByTagName("config").getLength();
        } finally {
            // Released in finally so the UI thread is not left blocked if the change throws.
            hold.countDown();
        }
        // No config element yet, because the write to the element waits for the UI thread.
        assertEquals(0, configs);
        TestSupport.flushUI();
        // B had no param elements in the layout, so item(0) is the one just stored.
        assertEquals("Later", ((Element) b.getElementsByTagName("param").item(0)).getAttribute("value"));
        SwingUtilities.invokeAndWait(() -> {
            try {
                widget("B").getConfigParam(0x7F01, 0).setValue("Changed");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TestSupport.flushUI();
        // Walks widget → config → params → param through first children.
        Element stored = (Element) b.getElementsByTagName("config").item(0).getFirstChild().getFirstChild();
        // The oid is stored as a decimal string: 0x7F01 becomes "32513".
        assertEquals(String.valueOf(0x7F01), stored.getAttribute("oid"));
        assertEquals("Changed", stored.getAttribute("value"));
        // Storing a config value marks the page's data as dirty.
        assertEquals(Boolean.TRUE, pages.get(0).getAttribute("dirty-data"));
        // A still holds only its own single stored param; B's writes do not touch A's element.
        assertEquals(1, ((Element) layout.getElementsByTagName("widget").item(0)).getElementsByTagName("param").getLength());
    }
}
