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
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The page window's edit mode switch. */
public class PageEditorTest {

    /** Switches edit mode on in a window showing the layout; returns the page's edit mode afterwards. */
    private static Object switchOn(String layout, boolean[] enabled, int[] tools) throws Exception {
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame[0] = DashlightMain.showPage(TestSupport.device("<param oid='0x10' type='INT32' value='1'/>"),
                        new XMLLayoutDescriptor(TestSupport.parse(layout)));
                frame[0].setVisible(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            List<Component> roots = List.of(frame[0].getContentPane());
            for (int i = 0; (i < 100) && TestSupport.find(roots, JComponent.class, c -> c.getClientProperty("XMLElement") != null).isEmpty(); i++) {
                Thread.sleep(100);
                TestSupport.flushUI();
            }
            JToggleButton edit = TestSupport.find(roots, JToggleButton.class, b -> "Edit".equals(b.getText())).get(0);
            SwingUtilities.invokeAndWait(edit::doClick);
            // The switch is disabled by the editor's periodic look at the built page's lock.
            for (int i = 0; (i < 50) && layout.contains("'true'") && edit.isEnabled(); i++)
                Thread.sleep(100);
            enabled[0] = edit.isEnabled();
            tools[0] = TestSupport.find(roots, AbstractButton.class, b -> b.getClientProperty("InsertHandler") != null).size();
            OGLMLDevicePage page = TestSupport.find(roots, OGLMLDevicePage.class, p -> true).get(0);
            return page.getContext().getAttribute(EditModeChangeListener.EDIT_MODE);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    @Test
    public void editlockKeepsEditModeOff() throws Exception {
        boolean[] enabled = new boolean[1];
        int[] tools = new int[1];
        assertNotEquals(Boolean.TRUE, switchOn("<abs editlock='true'><param oid='0x10'/></abs>", enabled, tools));
        assertFalse(enabled[0]);
        assertEquals(0, tools[0]);

        assertEquals(Boolean.TRUE, switchOn("<abs editlock='false'><param oid='0x10'/></abs>", enabled, tools));
        assertTrue(enabled[0]);
        assertTrue("the context factory's insert tools are shown", tools[0] >= 2);
    }
}
