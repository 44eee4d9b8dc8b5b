/*
 * Exercises the page window that DashlightMain.showPage opens over a temporary device holding one
 * INT32 param: the edit toggle under an edit lock, rebuilding read-only, the element editor opened
 * by a double-click, the parameter list reopening after an add, the label for a missing data
 * source, and a webget config value written back. Building and dialogs happen asynchronously, so
 * each step polls with sleeps and a bounded retry count. Clicks run on the event thread through
 * invokeAndWait, or through invokeLater when they open a dialog. Each test disposes its window in
 * finally.
 */
package com.tallarix.common.graphnav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.DashlightMain;
import com.tallarix.gear.style.OGLMLDevicePage;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JFormattedTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

import org.junit.Test;

/** The page window's edit mode switch and read-only state. */
public class PageEditorTest {

    /** Switches edit mode on in a window showing the layout; returns the page's edit mode afterwards. */
    private static Object switchOn(String layout, boolean[] enabled, int[] tools) throws Exception {
        // Kept in a one-element array so the dispose lambda in finally can reach it.
        JFrame[] frame = {show(layout)};
        try {
            List<Component> roots = List.of(frame[0].getContentPane());
            // Waits up to about 10 seconds for built components, recognised by their XMLElement
            // client property. flushUI lets queued UI work run between checks.
            for (int i = 0; (i < 100) && TestSupport.find(roots, JComponent.class, c -> c.getClientProperty("XMLElement") != null).isEmpty(); i++) {
                Thread.sleep(100);
                TestSupport.flushUI();
            }
            JToggleButton edit = TestSupport.find(roots, JToggleButton.class, b -> "Edit".equals(b.getText())).get(0);
            // invokeAndWait makes the click finish before the state is read.
            SwingUtilities.invokeAndWait(edit::doClick);
            // The switch is disabled by the editor's periodic look at the built page's lock.
            for (int i = 0; (i < 50) && layout.contains("'true'") && edit.isEnabled(); i++)
                Thread.sleep(100);
            // Results go out through the arrays because the return value carries the edit mode.
            enabled[0] = edit.isEnabled();
            // Insert tools are the buttons carrying an InsertHandler client property.
            tools[0] = TestSupport.find(roots, AbstractButton.class, b -> b.getClientProperty("InsertHandler") != null).size();
            OGLMLDevicePage page = TestSupport.find(roots, OGLMLDevicePage.class, p -> true).get(0);
            // Returns the raw attribute, which may be null, so callers compare it against
            // Boolean.TRUE.
            return page.getContext().getAttribute(EditModeChangeListener.EDIT_MODE);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    @Test
    public void editlockKeepsEditModeOff() throws Exception {
        boolean[] enabled = new boolean[1];
        int[] tools = new int[1];
        // assertNotEquals with TRUE passes whether the mode is null or FALSE.
        assertNotEquals(Boolean.TRUE, switchOn("<abs editlock='true'><param oid='0x10'/></abs>", enabled, tools));
        assertFalse(enabled[0]);
        assertEquals(0, tools[0]);

        // The same arrays are reused; each switchOn call overwrites them.
        assertEquals(Boolean.TRUE, switchOn("<abs editlock='false'><param oid='0x10'/></abs>", enabled, tools));
        assertTrue(enabled[0]);
        assertTrue("the context factory's insert tools are shown", tools[0] >= 2);
    }

    @Test
    public void setReadOnlyRebuildsThePageWithReadOnlyViews() throws Exception {
        JFrame frame = show("<abs><param oid='0x10' widget='6'/></abs>");
        try {
            List<Component> roots = List.of(frame.getContentPane());
            List<JTextField> fields = List.of();
            // Polls up to about 10 seconds until the page shows an editable text field for the
            // param.
            for (int i = 0; (i < 100) && fields.isEmpty(); i++) {
                Thread.sleep(100);
                fields = TestSupport.find(roots, JTextField.class, JTextField::isEditable);
            }
            assertFalse(fields.isEmpty());
            OGLMLDevicePage page = TestSupport.find(roots, OGLMLDevicePage.class, p -> true).get(0);
            // setReadOnly runs on the event thread; the rebuild shows up later, hence the polling
            // below.
            SwingUtilities.invokeAndWait(() -> page.setReadOnly(true));
            // Waits up to about 5 seconds for every editable field to disappear.
            for (int i = 0; (i < 50) && !fields.isEmpty(); i++) {
                Thread.sleep(100);
                fields = TestSupport.find(roots, JTextField.class, JTextField::isEditable);
            }
            assertTrue(fields.isEmpty());
            assertTrue(page.isReadOnly());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** Double-clicks, in edit mode, the component built from the element with the id; returns the editor dialog. */
    private static Dialog openEditor(JFrame frame, String id) throws Exception {
        List<Component> roots = List.of(frame.getContentPane());
        List<JComponent> built = List.of();
        for (int i = 0; (i < 100) && built.isEmpty(); i++) {
            Thread.sleep(100);
            // The instanceof check skips components whose XMLElement property is null or not an
            // Element, before the id is compared.
            built = TestSupport.find(roots, JComponent.class,
                    x -> (x.getClientProperty("XMLElement") instanceof Element) && id.equals(((Element) x.getClientProperty("XMLElement")).getAttribute("id")));
        }
        JComponent c = built.get(0);
        // Edit mode is switched on first; the double-click below is then sent to the glass pane.
        SwingUtilities.invokeAndWait(TestSupport.find(roots, JToggleButton.class, b -> "Edit".equals(b.getText())).get(0)::doClick);
        Component glass = frame.getRootPane().getGlassPane();
        // The target's centre is converted into glass pane coordinates, because the event is
        // dispatched there.
        Point p = SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, glass);
        // The event is a left-button MOUSE_CLICKED with a click count of 2 and no modifiers.
        // invokeLater keeps the test thread free while the click's handler shows the dialog, which
        // is then found by polling.
        SwingUtilities.invokeLater(() -> glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, p.x, p.y, 2, false, MouseEvent.BUTTON1)));
        return awaitDialog(null);
    }

    /** A dialog other than the given one, once one shows. */
    private static Dialog awaitDialog(Dialog other) throws Exception {
        // Polls for up to about 10 seconds. It skips other, so a dialog opened from an open dialog
        // can be told apart from it.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if ((w instanceof Dialog) && w.isShowing() && (w != other))
                    return (Dialog) w;
        }
        throw new AssertionError("no dialog opened");
    }

    @Test
    public void editParametersOpensTheListAgainAfterAnAdd() throws Exception {
        // The source abs declares its own params, holding one INT32 named Level, so its parameter
        // list starts with one row.
        JFrame frame = show("<abs><abs left='0' top='0' width='300' height='60' contexttype='opengear' id='src'>"
                + "<params><param oid='0x100' name='Level' type='INT32' value='1'/></params><param oid='0x100'/></abs></abs>");
        try {
            // The editor is opened only to switch edit mode on; it is closed right away, and edit
            // mode stays on for the tool button below.
            openEditor(frame, "src").dispose();
            List<Component> roots = List.of(frame.getContentPane());
            int[] rows = new int[2];
            // Round 0 records the list size, adds a param through Add... and OK, and confirms.
            // Round 1 reopens the list and records the size again.
            for (int round = 0; round < 2; round++) {
                // invokeLater because the click opens the list dialog that awaitDialog then finds.
                SwingUtilities.invokeLater(TestSupport.find(roots, JButton.class,
                        b -> "Add or modify data parameters in your data source".equals(b.getToolTipText())).get(0)::doClick);
                Dialog list = awaitDialog(null);
                rows[round] = TestSupport.find(List.of(list), JList.class, l -> true).get(0).getModel().getSize();
                if (round == 0) {
                    SwingUtilities.invokeLater(TestSupport.find(List.of(list), JButton.class, b -> "Add...".equals(b.getText())).get(0)::doClick);
                    // Passing list makes the search return the add dialog, not the list that is
                    // still showing.
                    Dialog add = awaitDialog(list);
                    SwingUtilities.invokeAndWait(TestSupport.find(List.of(add), JButton.class, b -> "OK".equals(b.getText())).get(0)::doClick);
                }
                SwingUtilities.invokeAndWait(TestSupport.find(List.of(list), JButton.class, b -> "OK".equals(b.getText())).get(0)::doClick);
                // Lets the list's OK handling finish before the next round looks for the button.
                TestSupport.flushUI();
            }
            assertEquals(1, rows[0]);
            assertEquals("the list opens again, with the added param", 2, rows[1]);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** Shows the layout in the program's page window, over a device file. */
    private static JFrame show(String layout) throws Exception {
        // Carries the frame out of the event-thread lambda.
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The device holds param 0x10 as INT32, the oid the layouts reference.
                frame[0] = DashlightMain.showPage(TestSupport.device("<param oid='0x10' type='INT32' value='1'/>"),
                        new XMLLayoutDescriptor(TestSupport.parse(layout)));
                frame[0].setVisible(true);
            } catch (Exception e) {
                // The Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait
                // reports them as an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        return frame[0];
    }

    @Test
    public void aMissingDataSourceIsShownInRed() throws Exception {
        JFrame frame = show("<abs><abs left='0' top='0' width='300' height='60' contexttype='opengear' objectid='nowhere.ogd' id='src'>"
                + "<param oid='0x10'/></abs></abs>");
        try {
            Dialog editor = openEditor(frame, "src");
            // The labels are collected before the editor is disposed.
            List<JLabel> missing = TestSupport.find(List.of(editor), JLabel.class, l -> "Missing: nowhere.ogd".equals(l.getText()));
            SwingUtilities.invokeAndWait(editor::dispose);
            assertEquals(1, missing.size());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    public void aChangedWebgetConfigValueIsWrittenBackOnOk() throws Exception {
        // The script defines window.webget, whose config options give rate a default of 5. The
        // stored config sets rate to 6, so the editor is expected to show 6.
        JFrame frame = show("<abs><webget left='0' top='0' width='300' height='100' id='w'><html cdata='true'><![CDATA[<script>"
                + "window.webget = { getConfigOptions: function() { return {params: {rate: {oid: 'rate', type: 'INT32', value: '5'}}}; },"
                + " setConfigValues: function(v) {}, dbLoad: function() {} };</script>]]></html>"
                + "<config><params><param oid='rate' value='6'/></params></config></webget></abs>");
        try {
            List<Component> roots = List.of(frame.getContentPane());
            // Waits up to about 30 seconds for the FX widget to report that it has loaded before
            // editing.
            for (int i = 0; (i < 300) && TestSupport.find(roots, com.tallarix.gear.util.FXWidgetSwing.class, w -> w.isLoaded()).isEmpty(); i++)
                Thread.sleep(100);
            Dialog editor = openEditor(frame, "w");
            // The field is found by the stored value 6, not the script's default 5.
            JFormattedTextField rate = TestSupport.find(List.of(editor), JFormattedTextField.class, f -> "6".equals(f.getText())).get(0);
            SwingUtilities.invokeAndWait(() -> {
                rate.setText("8");
                try {
                    // commitEdit turns the text into the formatted field's value; setText alone
                    // leaves the committed value at 6.
                    rate.commitEdit();
                } catch (java.text.ParseException e) {
                    throw new RuntimeException(e);
                }
            });
            SwingUtilities.invokeAndWait(TestSupport.find(List.of(editor), JButton.class, b -> "OK".equals(b.getText())).get(0)::doClick);
            // Lets the OK handling on the event thread finish before the element is read.
            TestSupport.flushUI();
            // The written-back value is checked on the XML element attached to the webget
            // component, not on the editor.
            Element webget = (Element) TestSupport.find(roots, com.tallarix.gear.util.FXWidgetSwing.class, w -> true).get(0).getClientProperty("XMLElement");
            Element param = (Element) webget.getElementsByTagName("param").item(0);
            assertEquals("rate", param.getAttribute("oid"));
            assertEquals("8", param.getAttribute("value"));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}

