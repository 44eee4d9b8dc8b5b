/*
 * Builds layouts of param elements over an XMLDevice made from PARAMS, then drives the built Swing
 * controls and the device in both directions. An edit on a control must request a change on the
 * device param, and a change on the device must reach the control. It also covers which view each
 * type, hint and constraint gets, and the read-only cases from access, status or readonly menus,
 * rights and a lock param. Other tests cover refused edits putting the control back, and the alarm
 * and string combo fields used alone. Helpers find controls through their element's id and poll
 * with shows, because views update later on the event thread.
 */
package com.tallarix.gear.style.elementfactories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.ParamEditorButton;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.ParamViewDisplay;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EditableStringComboBox;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldAlarm;
import com.tallarix.gear.uitools.EntryFieldChoice;
import com.tallarix.gear.uitools.EntryFieldSlider;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.w3c.dom.Element;

/** Param views built from a layout's param elements on a device file: each family, edits, editability, constraints. */
public class ParamViewElementFactoryTest {

    /**
     * DeviceMenuFactoryTest builds on these too. Tests assert against the starting values: Gain 42
     * in 0..100, Address 167772165 (0x0A000005), Colour 16711680 (0xFF0000) and Alarm 2.
     */
    static final String PARAMS =
        "<param oid='0x10' name='Gain' type='INT32' constrainttype='INT_RANGE' min='0' max='100' value='42'/>"
        + "<param oid='0x20' name='Mode' type='INT16' constrainttype='INT_CHOICE' value='1'>"
        + "<choice key='0'>Off</choice><choice key='1'>Auto</choice><choice key='2'>Manual</choice></param>"
        + "<param oid='0x21' name='Enable' type='INT16' constrainttype='INT_CHOICE' value='0'>"
        + "<choice key='0'>No</choice><choice key='1'>Yes</choice></param>"
        + "<param oid='0x22' name='Section' type='INT16' widget='15' constrainttype='INT_CHOICE' value='0'>"
        + "<choice key='0'>Inputs</choice><choice key='1'>Outputs</choice></param>"
        + "<param oid='0x30' name='Address' type='INT32' widget='14' value='167772165'/>"
        + "<param oid='0x31' name='Colour' type='INT32' widget='23' value='16711680'/>"
        + "<param oid='0x40' name='Title' type='STRING' precision='16' value='Studio A'/>"
        + "<param oid='0x50' name='Temperature' type='INT32' access='0' value='37'/>"
        + "<param oid='0x60' name='Alarm' type='INT32' constrainttype='ALARM_TABLE' value='2'>"
        + "<choice key='1' severity='1'>Warm</choice><choice key='2' severity='2'>Hot</choice></param>"
        + "<param oid='0x70' name='Trim' type='FLOAT32' value='1.5'/>"
        + "<param oid='0x71' name='Pan' type='FLOAT32' constrainttype='FLOAT_RANGE' min='-10' max='10' value='1'/>";

    /**
     * Device, file and component list of the latest build. Each build call replaces all three.
     */
    private XMLDevice device;
    private File file;
    private List<Component> built;

    /** A device file with the params and the given menus. */
    static File deviceFile(String params, String menus) throws Exception {
        // The menus go in right after the closing params tag. If the written file had no
        // "</params>", replace would change nothing and the menus would be lost.
        File f = TestSupport.deviceFile(params);
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Files.write(f.toPath(), xml.replace("</params>", "</params>" + menus).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private void build(String menus, String layout) throws Exception {
        file = deviceFile(PARAMS, menus);
        device = new XMLDevice(file);
        built = new ArrayList<Component>();
        // The layout is wrapped in abs so several param elements can be passed as one string.
        TestSupport.build(device, TestSupport.parse("<abs>" + layout + "</abs>"), built);
        TestSupport.flushUI();
    }

    /** The first component of type t built for the element with that id. */
    private <T extends Component> T in(String id, Class<T> t) {
        // Components tagged with an element of that id are searched along with their subtrees,
        // since the tagged component may wrap the control type wanted. The first tagged component
        // with a match wins.
        for (JComponent c : TestSupport.find(built, JComponent.class, c -> c.getClientProperty("XMLElement") instanceof Element
                && id.equals(((Element) c.getClientProperty("XMLElement")).getAttribute("id")))) {
            List<T> found = TestSupport.find(List.<Component>of(c), t, x -> true);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        // Throwing AssertionError fails the test with the id and the missing type named, instead
        // of a bare index error.
        throw new AssertionError("no " + t.getSimpleName() + " for " + id);
    }

    private EntryField<?> field(String id) {
        // The EntryField behind a view is read from the "EntryField" client property of the first
        // JComponent built for the id.
        return (EntryField<?>) in(id, JComponent.class).getClientProperty("EntryField");
    }

    private int value(int oid) {
        // The value is read through Number, so float params compare by intValue; for example, -3.0
        // becomes -3.
        return ((Number) device.getParam(OIDUtils.getFrom(oid)).getValue(0)).intValue();
    }

    private void set(int oid, Object v) throws Exception {
        // The change goes through the param itself, as a device-side change would. The flush lets
        // the views hear it before the caller checks.
        device.getParam(OIDUtils.getFrom(oid)).requestChange(v, 0);
        TestSupport.flushUI();
    }

    /** Waits (up to 5 s) until the text shows the expected value. */
    private static void shows(String expected, Supplier<String> text) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(text.get()); i++) {
            Thread.sleep(50);
            TestSupport.flushUI();
        }
        assertEquals(expected, text.get());
    }

    private static void ui(Runnable r) throws Exception {
        // After invokeAndWait, flushUI also runs events that r queued, so their effects are
        // visible on return.
        SwingUtilities.invokeAndWait(r);
        TestSupport.flushUI();
    }

    private static void type(JTextField f, String text) throws Exception {
        ui(() -> {
            f.setText(text);
            // postActionEvent fires the field's action listeners as pressing Enter would, which
            // commits the text.
            f.postActionEvent();
        });
    }

    @Test
    public void typedTextReachesAStringParam() throws Exception {
        build("", "<param id='t' oid='0x40'/>");
        type(in("t", JTextField.class), "Studio B");
        assertEquals("Studio B", device.getParam(OIDUtils.getFrom(0x40)).getValue(0));
        set(0x40, "Studio C");
        shows("Studio C", in("t", JTextField.class)::getText);
    }

    @Test
    public void numberRangeEditsReachTheDeviceAndItsFile() throws Exception {
        // With no widget, the INT_RANGE param gets a slider (id s); the second view of the same
        // param is forced to a text field.
        build("", "<param id='s' oid='0x10'/><param id='t' oid='0x10' widget='text'/>");
        ui(() -> in("s", JSlider.class).setValue(77));
        assertEquals(77, value(0x10));
        JTextField text = in("t", JTextField.class);
        shows("77", text::getText);
        type(text, "500");
        // 500 is above max 100, so the stored value is 100, not the typed number.
        assertEquals("out of range is held at the maximum", 100, value(0x10));
        // Empty text changes nothing: the value stays 100 and the field shows 100 again.
        type(text, "");
        assertEquals(100, value(0x10));
        shows("100", text::getText);

        set(0x10, 12);
        shows("12", () -> String.valueOf(in("s", JSlider.class).getValue()));
        // Closing the device and reading the same file into a new XMLDevice gives 12, so changes
        // are written back to the file.
        device.close();
        assertEquals(12, ((Number) new XMLDevice(file).getParam(OIDUtils.getFrom(0x10)).getValue(0)).intValue());
    }

    @Test
    public void choiceViewsFollowTheHintAndSendTheChoice() throws Exception {
        // Both views of 0x20 share one param, so a change through either shows in the other. Hint
        // 9 gives a button per choice (found by text as Off), hint 8 gives a single button that
        // moves Enable from 0 to 1, and hint 11 gives a ParamEditorButton.
        build("", "<param id='c' oid='0x20' widget='combo'/><param id='r' oid='0x20' widget='9'/>"
            + "<param id='t' oid='0x21' widget='8'/><param id='b' oid='0x21' widget='11'/>");
        assertTrue(field("c") instanceof EntryFieldChoice);
        ui(() -> in("c", JComboBox.class).setSelectedIndex(2));
        assertEquals(2, value(0x20));
        ui(() -> TestSupport.find(built, AbstractButton.class, b -> "Off".equals(b.getText())).get(0).doClick());
        assertEquals(0, value(0x20));
        shows("Off", () -> in("c", JComboBox.class).getSelectedItem().toString());
        ui(() -> in("t", AbstractButton.class).doClick());
        assertEquals(1, value(0x21));
        assertTrue(in("b", JComponent.class).getClientProperty("DataView") instanceof ParamEditorButton);
    }

    @Test
    public void ipAddressAndColourAreHeldInAnInt() throws Exception {
        build("", "<param id='ip' oid='0x30'/><param id='col' oid='0x31'/>");
        JTextField ip = in("ip", JTextField.class);
        // 167772165 is 0x0A000005, shown byte by byte from the highest as 10.0.0.5.
        assertEquals("10.0.0.5", ip.getText());
        type(ip, "10.0.0.9");
        assertEquals(0x0A000009, value(0x30));
        // 300 does not fit in a byte, so the value stays 0x0A000009 and the field goes back to the
        // last good text.
        type(ip, "300.1.1.1");
        assertEquals(0x0A000009, value(0x30));
        assertEquals("10.0.0.9", ip.getText());
        ui(() -> in("col", JColorChooser.class).setColor(new Color(0x00FF00)));
        // Only the low 24 RGB bits are compared; the mask drops the alpha byte.
        assertEquals(0x00FF00, value(0x31) & 0xFFFFFF);
    }

    @Test
    public void floatsWithoutARangeTakeZeroAndNegatives() throws Exception {
        build("", "<param id='f' oid='0x70'/><param id='g' oid='0x71' widget='6'/>");
        type(in("f", JTextField.class), "-3");
        assertEquals(-3, value(0x70));
        Param<?> g = device.getParam(OIDUtils.getFrom(0x71));
        // Pan's FLOAT_RANGE of -10..10 is swapped for a null constraint, so -20 is stored as
        // typed. The swap runs on the event thread because views listen to the param.
        ui(() -> g.replaceConstraint(g.getConstraint(), new ConstraintNumberNull(Param.TYPE_FLOAT32)));
        type(in("g", JTextField.class), "-20");
        assertEquals(-20, value(0x71));
    }

    @Test
    public void editsTheDeviceRefusesPutTheControlBack() throws Exception {
        // This device throws on every change request, so each control below must go back to the
        // device's unchanged value.
        device = new XMLDevice(deviceFile(PARAMS, "")) {
            @Override
            public void requestParamChange(Param<?> p, int index, Object v) throws ParameterEncodingException {
                throw new ParameterEncodingException("refused " + v);
            }
        };
        built = new ArrayList<Component>();
        TestSupport.build(device, TestSupport.parse("<abs><param id='s' oid='0x10'/><param id='c' oid='0x20' widget='combo'/>"
            + "<param id='ip' oid='0x30'/><param id='col' oid='0x31'/></abs>"), built);
        TestSupport.flushUI();
        ui(() -> in("s", JSlider.class).setValue(77));
        assertEquals(42, in("s", JSlider.class).getValue());
        ui(() -> in("c", JComboBox.class).setSelectedIndex(2));
        assertEquals("Auto", in("c", JComboBox.class).getSelectedItem().toString());
        type(in("ip", JTextField.class), "10.0.0.9");
        assertEquals("10.0.0.5", in("ip", JTextField.class).getText());
        ui(() -> in("col", JColorChooser.class).setColor(new Color(0x00FF00)));
        assertEquals(0xFF0000, in("col", JColorChooser.class).getColor().getRGB() & 0xFFFFFF);
    }

    @Test
    public void aChangeOfAllElementsReachesTheViewListeners() throws Exception {
        build("", "<param id='t' oid='0x10' widget='6'/>");
        ParamView view = (ParamView) in("t", JComponent.class).getClientProperty("DataView");
        AtomicInteger heard = new AtomicInteger();
        view.addParamListener(p -> heard.incrementAndGet());
        // Index -1 names a change of all elements. The listener must still hear it exactly once.
        ui(() -> view.paramChanged(view.getParam(), -1));
        // shows compares text, so the count is turned into a string.
        shows("1", () -> String.valueOf(heard.get()));
    }

    @Test
    public void readOnlyViewsFollowTheDevice() throws Exception {
        // d has access 0 and becomes a display, h (hint 15) a label of its choice, and a an alarm
        // table field. l overrides Gain's constraint with a FLOAT_RANGE of precision 2, so 12
        // shows as 12.00.
        build("", "<param id='d' oid='0x50'/><param id='h' oid='0x22'/><param id='a' oid='0x60'/>"
            + "<param id='l' oid='0x10' widget='label' constrainttype='FLOAT_RANGE' min='0' max='100' precision='2'/>");
        assertTrue(in("d", JComponent.class).getClientProperty("DataView") instanceof ParamViewDisplay);
        assertFalse(in("d", JTextField.class).isEditable());
        assertEquals("Inputs", in("h", JLabel.class).getText());
        // Alarm's value 2 matches the choice Hot.
        assertEquals("Hot", in("a", JTextField.class).getText());

        set(0x50, 99);
        set(0x22, 1);
        set(0x60, 1);
        set(0x10, 12);
        shows("99", () -> in("d", JTextField.class).getText());
        shows("Outputs", () -> in("h", JLabel.class).getText());
        shows("Warm", () -> in("a", JTextField.class).getText());
        shows("12.00", () -> in("l", JLabel.class).getText());
    }

    @Test
    public void alarmFieldShowsTheMessageAndColoursTheDotBySeverity() throws Exception {
        // Value 1 matches the one alarm in the table, giving its message Hot and a red dot.
        EntryFieldAlarm f = new EntryFieldAlarm(ControlFormatter.createForContext(null, null), 0,
            new AlarmTable(new Alarm[] { new Alarm(1, 2, "Hot") }), false);
        ui(() -> f.setValue(1));
        assertEquals("Hot", f.getSetting());
        assertEquals(0xFF0000, dot(f));
        ui(() -> f.setValue(8)); // a bit no entry describes: severity 3
        assertEquals(0x888888, dot(f));
    }

    private static int dot(EntryFieldAlarm f) {
        // The first label with an icon holds the dot. Its centre pixel is painted into an RGB
        // image, and the mask drops the alpha byte.
        Icon icon = TestSupport.find(List.<Component>of(f.getControl()), JLabel.class, l -> l.getIcon() != null).get(0).getIcon();
        BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        icon.paintIcon(null, img.getGraphics(), 0, 0);
        return img.getRGB(icon.getIconWidth() / 2, icon.getIconHeight() / 2) & 0xFFFFFF;
    }

    @Test
    public void stringComboWithNothingCommittedTakesTheTypedText() throws Exception {
        List<String> sent = new ArrayList<String>();
        // Each call builds a fresh empty box with text typed into its editor but not committed.
        // The listener records what each box sends.
        Function<String, EditableStringComboBox> box = text -> {
            EditableStringComboBox b = new EditableStringComboBox(new String[0], 0, false);
            b.addChangeListener(e -> sent.add(b.getSelectedItem()));
            ((JTextField) b.getSubComponents()[1]).setText(text);
            return b;
        };
        // Enter, commitEdit and focus loss each send the typed text. Closing the popup sends
        // nothing, so exactly three entries arrive.
        ui(() -> ((JTextField) box.apply("Enter").getSubComponents()[1]).postActionEvent());
        ui(() -> box.apply("Commit").commitEdit());
        ui(() -> {
            Component editor = box.apply("Focus").getSubComponents()[1];
            for (FocusListener l : editor.getFocusListeners()) {
                l.focusLost(new FocusEvent(editor, FocusEvent.FOCUS_LOST));
            }
            ((JComboBox<?>) box.apply("Popup").getSubComponents()[0]).firePopupMenuWillBecomeInvisible();
        });
        assertEquals(List.of("Enter", "Commit", "Focus"), sent);

        ui(() -> {
            // The box holds one NamedChoice, Alpha, with index 0 selected. Typing that shown name
            // and committing counts as no change, so sent stays at three.
            EditableStringComboBox named = new EditableStringComboBox(new NamedChoice[] { new NamedChoice("a", "Alpha") }, 0, true);
            named.addChangeListener(e -> sent.add(named.getSelectedItem()));
            ((JTextField) named.getSubComponents()[1]).setText("Alpha");
            named.commitEdit();
        });
        assertEquals("the shown choice's name is no change", 3, sent.size());
    }

    @Test
    public void placementLabelsErrorsAndEditableFalse() throws Exception {
        // From these elements come one "ERROR (Gain)" label, one red label that starts with the
        // element's own text, a Gain label from showlabel, and a read-only field from
        // editable='false'. The unknown 0x99 gives nothing.
        build("", "<param oid='0x99'/><param id='e' oid='0x10' element='5'/><param oid='0x10' mid='x'/>"
            + "<param id='n' oid='0x10' widget='6' showlabel='true' editable='false'/>");
        assertEquals(1, TestSupport.find(built, JLabel.class, l -> "ERROR (Gain)".equals(l.getText())).size());
        JLabel bad = TestSupport.find(built, JLabel.class, l -> l.getText().startsWith("<param")).get(0);
        assertEquals(Color.RED, bad.getForeground());
        assertEquals(1, TestSupport.find(built, JLabel.class, l -> "Gain".equals(l.getText())).size());
        assertFalse(in("n", JTextField.class).isEditable());
        assertTrue("an unknown OID gives nothing", TestSupport.find(built, JComponent.class, c -> c.getClientProperty("XMLElement")
            instanceof Element && "0x99".equals(((Element) c.getClientProperty("XMLElement")).getAttribute("oid"))).isEmpty());
    }

    @Test
    public void constraintOverridesChangeTheView() throws Exception {
        // Constraint c1 is declared in the layout and named by the NAMED override. Gain's 42
        // matches Mid, r's INT_RANGE 0..2 gives a slider, and INT_RANGES cannot load.
        build("", "<constraint id='c1' constrainttype='INT_CHOICE'><choice key='0'>Low</choice><choice key='42'>Mid</choice></constraint>"
            + "<param id='n' oid='0x10' constrainttype='NAMED' constraint='c1'/>"
            + "<param id='r' oid='0x20' constrainttype='INT_RANGE' min='0' max='2'/><param id='u' oid='0x10' constrainttype='INT_RANGES'/>");
        assertTrue("a choice constraint turns the slider into a combo", field("n") instanceof EntryFieldChoice);
        assertEquals("Mid", in("n", JComboBox.class).getSelectedItem().toString());
        ui(() -> in("n", JComboBox.class).setSelectedIndex(0));
        assertEquals(0, value(0x10));
        assertTrue(field("r") instanceof EntryFieldSlider);
        JLabel bad = in("u", JLabel.class);
        assertTrue("a constraint that cannot load is shown as an error", bad.getText().contains("Unknown constrainttype"));
        assertEquals(Color.RED, bad.getForeground());
    }

    @Test
    public void lockParamStatusAndReadOnlyMenusDecideEditability() throws Exception {
        String menus = "<menu id='1' name='Status' oids='0x50'/><menu id='300' name='Setup' oids='0x10'/>"
            + "<menu id='302' name='Fixed' readonly='true' oids='0x10'/>";
        // a is bound to no menu and stays editable. s is bound to the Status menu and becomes a
        // display, and r is bound to the readonly menu 302.
        build(menus, "<param id='a' oid='0x10' widget='6'/><param id='s' oid='0x10' mid='1'/><param id='r' oid='0x10' mid='302' widget='6'/>");
        assertTrue(in("a", JTextField.class).isEditable());
        assertTrue("a status menu shows values", in("s", JComponent.class).getClientProperty("DataView") instanceof ParamViewDisplay);
        assertFalse(in("r", JTextField.class).isEditable());
        // An empty page gives a context for asking menu 300's manager directly, without building a
        // view.
        DevicePageContext ctx = TestSupport.build(device, TestSupport.parse("<abs/>"), new ArrayList<Component>());
        Param<?> gain = device.getParam(OIDUtils.getFrom(0x10));
        gain.setRightsLocked(true);
        assertFalse("a rights-locked param", ParamViewManager.getManager(ctx, 300).isParamViewEditable(ctx, gain));

        // A fresh device adds the param named Lock at 0xFF0D with value 1. Views on menu 300 then
        // go read-only, except the one for the lock param itself.
        file = deviceFile(PARAMS + "<param oid='0xFF0D' name='Lock' type='INT32' value='1'/>", menus);
        device = new XMLDevice(file);
        built = new ArrayList<Component>();
        TestSupport.build(device, TestSupport.parse("<abs><param id='g' oid='0x10' widget='6'/>"
            + "<param id='k' oid='0xFF0D' mid='300' widget='6'/></abs>"), built);
        assertFalse("a locked device's menu views are read-only", in("g", JTextField.class).isEditable());
        assertTrue("the lock param stays editable", in("k", JTextField.class).isEditable());
    }

    @Test
    public void closedViewsAreNotClosedAgainWithTheirContext() throws Exception {
        DevicePageContext ctx = TestSupport.build(new XMLDevice(deviceFile(PARAMS, "")), TestSupport.parse("<abs/>"), new ArrayList<Component>());
        int[] closes = {0};
        // The proxy DataView counts close calls and answers every other method with null.
        ParamViewManager.getManager(ctx, null).registerDataView(ctx, (DataView) Proxy.newProxyInstance(DataView.class.getClassLoader(),
            new Class<?>[] {DataView.class}, (proxy, m, args) -> "close".equals(m.getName()) ? closes[0]++ : null));
        // closeAllViews runs first and the context is closed after. A count of 1 shows the second
        // pass skipped the already closed view.
        ui(() -> ParamViewManager.getManager(ctx, null).closeAllViews(ctx));
        ui(ctx::close);
        assertEquals(1, closes[0]);
    }

    @Test
    public void viewsAreReadOnlyWithoutTheWriteRight() throws Exception {
        File rights = File.createTempFile("rights", ".properties");
        // The rights file grants test-1 only read.
        Files.write(rights.toPath(), "test-1=read\n".getBytes(StandardCharsets.UTF_8));
        String old = System.getProperty(DashboardSettings.RIGHTS_PROPERTY);
        System.setProperty(DashboardSettings.RIGHTS_PROPERTY, rights.getPath());
        // The table is dropped before building so the property set just above is read, and again
        // in finally so later tests do not inherit it.
        forgetRights();
        try {
            build("<menu id='300' name='Setup' oids='0x10'/>", "<param id='g' oid='0x10' widget='6'/><param id='t' oid='0x40'/>");
            assertFalse("a view of a menu param", in("g", JTextField.class).isEditable());
            assertFalse("a view of another param bound to the menu", in("t", JTextField.class).isEditable());
            build("", "<param id='t' oid='0x40'/>");
            assertFalse("a view on a device without menus", in("t", JTextField.class).isEditable());
        } finally {
            // The property is restored to its earlier state, cleared if it had none, so other
            // tests keep their rights.
            if (old == null) {
                System.clearProperty(DashboardSettings.RIGHTS_PROPERTY);
            } else {
                System.setProperty(DashboardSettings.RIGHTS_PROPERTY, old);
            }
            forgetRights();
        }
    }

    /** Drops the rights table that DashboardSettings keeps once read, so the next check reads the property again. */
    private static void forgetRights() throws Exception {
        // The cached table sits in the private "rights" field of the instance that
        // getFrameConnectionManager returns, reached by reflection.
        Field f = DashboardSettings.class.getDeclaredField("rights");
        f.setAccessible(true);
        f.set(DashboardSettings.getFrameConnectionManager(), null);
    }
}
