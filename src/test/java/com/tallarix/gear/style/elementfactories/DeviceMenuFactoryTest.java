/*
 * Builds page layouts over an XMLDevice whose file holds ParamViewElementFactoryTest's params plus
 * the menus here, then checks what the menu elements produce. A menugroup gives a tab per menu,
 * and a menu element gives either a standard MenuPageOid page or its own layout. A popup menu
 * opens as a sized popup, and subscription elements report failure through the context's local
 * "subscription-fail" attribute. Each build replaces the device and the list of built components,
 * so find only sees the latest layout, while contexts from earlier builds stay usable.
 */
package com.tallarix.gear.style.elementfactories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.MenuPageOid;
import com.tallarix.gear.dashlight.ParamViewDisplay;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.OIDUtils;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Device menus from a device file: group tabs, standard and layout pages, popup balloons; and subscriptions. */
public class DeviceMenuFactoryTest {

    /**
     * 0x78 is a hint 20 INT_CHOICE whose value 301 names the Network menu; the popup test opens
     * that menu through it.
     */
    private static final String PARAMS = ParamViewElementFactoryTest.PARAMS
        + "<param oid='0x78' name='Page' type='INT32' widget='20' constrainttype='INT_CHOICE' value='301'><choice key='301'>Network</choice></param>";
    /**
     * Menu 400 alone has a group and a layout of its own, an escaped param element with id own.
     * With menugroup mid='1', only Setup and Network become tabs.
     */
    private static final String MENUS = "<menu id='1' name='Status' oids='0x50'/><menu id='300' name='Setup' oids='0x10,0x20'/>"
        + "<menu id='301' name='Network' oids='0x30'/>"
        + "<menu id='400' name='Custom' group='extra' oids='0x10' layout='&lt;param oid=\"0x10\" widget=\"6\" id=\"own\"/&gt;'/>";

    private XMLDevice device;
    private List<Component> built;

    /**
     * Flushing the UI queue lets work the builder posts to the event thread finish, so built is
     * complete before any search.
     */
    private DevicePageContext build(String layout) throws Exception {
        device = new XMLDevice(ParamViewElementFactoryTest.deviceFile(PARAMS, MENUS));
        built = new ArrayList<Component>();
        DevicePageContext ctx = TestSupport.build(device, TestSupport.parse(layout), built);
        TestSupport.flushUI();
        return ctx;
    }

    private <T extends Component> List<T> find(Class<T> type) {
        return TestSupport.find(built, type, c -> true);
    }

    @Test
    public void menuGroupShowsOneTabPerMenuAndItsPagesEdit() throws Exception {
        build("<abs><menugroup mid='1'/></abs>");
        JTabbedPane tabs = find(JTabbedPane.class).get(0);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Setup", tabs.getTitleAt(0));
        assertEquals("Network", tabs.getTitleAt(1));
        JTextField ip = TestSupport.find(List.<Component>of(tabs.getComponentAt(1)), JTextField.class, c -> true).get(0);
        SwingUtilities.invokeAndWait(() -> {
            ip.setText("10.0.0.7");
            ip.postActionEvent();
        });
        assertEquals(0x0A000007, ((Number) device.getParam(OIDUtils.getFrom(0x30)).getValue(0)).intValue());
    }

    @Test
    public void menuWithoutLayoutGetsTheStandardPage() throws Exception {
        build("<abs><menu mid='301'/><menu mid='1'/><menu mid='400'/></abs>");
        List<MenuPageOid> pages = find(MenuPageOid.class);
        // The pages come in layout order, 301 then 1, so index 1 is the Status page checked below.
        assertEquals("the status and network menus have no layout", 2, pages.size());
        List<JComponent> status = TestSupport.find(List.<Component>of(pages.get(1)), JComponent.class,
            c -> c.getClientProperty("DataView") != null);
        assertTrue("a status menu is read-only", status.get(0).getClientProperty("DataView") instanceof ParamViewDisplay);
        assertFalse(((JTextField) status.get(0)).isEditable());
        // Menu 400's own layout is found through the id own on the element stored in the
        // component's "XMLElement" client property.
        JComponent own = TestSupport.find(built, JComponent.class, c -> c.getClientProperty("XMLElement") instanceof org.w3c.dom.Element
            && "own".equals(((org.w3c.dom.Element) c.getClientProperty("XMLElement")).getAttribute("id"))).get(0);
        assertTrue("a menu with a layout is built from it", own instanceof JTextField);
    }

    @Test
    public void popupMenusOpenInABalloon() throws Exception {
        build("<abs><menu mid='301' popup='true' name='Net' width='200' height='100'/><param oid='0x78'/></abs>");
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(built.get(0));
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
        try {
            JButton net = TestSupport.find(built, JButton.class, b -> "Net".equals(b.getText())).get(0);
            // open demands exactly one showing popup, so the second open also proves the first
            // balloon has closed.
            JPopupMenu popup = open(net);
            assertEquals(200, popup.getWidth());
            assertEquals(100, popup.getHeight());
            assertEquals(1, TestSupport.find(List.<Component>of(popup), MenuPageOid.class, p -> true).size());

            JButton byValue = TestSupport.find(built, JButton.class, b -> "Network".equals(b.getText())).get(0);
            assertEquals("a hint 20 choice opens the menu its value names", 1,
                TestSupport.find(List.<Component>of(open(byValue)), MenuPageOid.class, p -> true).size());
        } finally {
            // The frame is disposed on the event thread even when an assertion fails, so no window
            // outlives the test.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    private static JPopupMenu open(JButton trigger) throws Exception {
        SwingUtilities.invokeAndWait(trigger::doClick);
        TestSupport.flushUI();
        // All windows are searched rather than only the frame, because a popup may be shown in a
        // window of its own.
        List<JPopupMenu> open = TestSupport.find(Arrays.<Component>asList(Window.getWindows()), JPopupMenu.class, JPopupMenu::isShowing);
        assertEquals(1, open.size());
        return open.get(0);
    }

    @Test
    public void subscriptionReachesTheDeviceAndAFailureMarksTheRoot() throws Exception {
        // Three contexts are built in turn. Each keeps its own device and attributes even though
        // the fields move on to the next build.
        DevicePageContext ok = build("<abs subscriptions='true'><subscription oids='0x10,0x20'/></abs>");
        DevicePageContext failed = build("<abs subscriptions='true'><subscription oids='0x10,0x99'/></abs>");
        DevicePageContext thrown = build("<abs subscriptions='true'><subscription oids='%value[0x10][x]%'/></abs>");
        // Subscriptions report failure later, off this thread. The loop polls every 50 ms, up to
        // 100 times or 5 s, until both failing contexts carry the attribute.
        for (int i = 0; i < 100 && (failed.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "subscription-fail") == null
                || thrown.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "subscription-fail") == null); i++) {
            Thread.sleep(50);
        }
        assertEquals("the device has no 0x99", Boolean.TRUE,
            failed.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "subscription-fail"));
        assertEquals("the oid list cannot be read", Boolean.TRUE,
            thrown.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "subscription-fail"));
        // A subscription whose OIDs all exist sets no failure attribute at all, rather than FALSE.
        assertEquals(null, ok.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "subscription-fail"));
        assertTrue(ok.isSupportsSubscription());
    }
}
