/*
 * Checks the "params" palette that a page context offers its script editor. The palette is a
 * template list whose second entry is named Set Value, plus a panel whose tree exports a
 * ready-made script call for the selected param row. The first test builds a page over an INT32
 * param and a STRING param and reads what a drag of each row would give. The second asks the
 * factory for a context with no device page and expects an empty tree. Both tests run on the event
 * thread because the panel and its tree are Swing components.
 */
package com.tallarix.gear.ogscript;

import static org.junit.Assert.assertEquals;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.SubElementContext;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.Test;

/** The script palette of a page: its params templates, and the text a param dragged from its tree gives. */
public class ScriptPaletteParamPanelTest {

    /** The text the tree exports for the row whose label starts with name. */
    private static String dragged(JTree tree, String name) throws Exception {
        // Every row whose label starts with name gets selected in turn, so the last match wins.
        // With no match the earlier selection stays and is what gets exported.
        for (int i = 0; i < tree.getRowCount(); i++)
            if (tree.getPathForRow(i).getLastPathComponent().toString().startsWith(name))
                tree.setSelectionRow(i);
        Clipboard clip = new Clipboard("palette");
        // Exporting into a private Clipboard runs the tree's TransferHandler as a drag would,
        // without touching the system clipboard.
        tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
        return (String) clip.getData(DataFlavor.stringFlavor);
    }

    @Test
    public void aDraggedIntOrStringParamGivesASetOrGetCall() throws Exception {
        DevicePageContext page = TestSupport.build(TestSupport.device("<param oid='0x10' name='Gain' type='INT32' value='1'/>"
                + "<param oid='0x40' name='Title' type='STRING' value='A'/>"), TestSupport.parse("<abs/>"), new ArrayList<>());
        SwingUtilities.invokeAndWait(() -> {
            // The script editor's palette: the templates and param tree of the context's "params" global.
            Object[] templates = (Object[]) page.getGlobalScriptTemplates().get("params");
            assertEquals("Set Value", ((NamedChoice) ((List<?>) templates[0]).get(1)).getName());
            ScriptPaletteParamPanel palette = (ScriptPaletteParamPanel) templates[1];
            try {
                JTree tree = TestSupport.find(List.<Component>of(palette), JTree.class, t -> true).get(0);
                // Only visible rows count in getRowCount, so row 0 is expanded first to make the
                // param rows under it reachable.
                tree.expandRow(0);
                assertEquals("params.setValue(0x10, 0, [value]);", dragged(tree, "Gain"));
                // The STRING param's placeholder is quoted and the INT32 one is not. Both calls
                // name the OID in hex, with index 0.
                assertEquals("params.setValue(0x40, 0, '[value]');", dragged(tree, "Title"));
                // Clicking Get Value changes the template the tree exports, and that choice holds
                // for every later drag.
                TestSupport.find(List.<Component>of(palette), AbstractButton.class, b -> "Get Value".equals(b.getText())).get(0).doClick();
                assertEquals("var [paramValue] = params.getValue(0x10, 0);", dragged(tree, "Gain"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                palette.close();
                page.close();
            }
        });
    }

    @Test
    public void aContextOffAnyDevicePageGetsAPaletteWithNoProducts() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // A SubElementContext over null has no device page behind it; the palette is still
            // built, but its tree root has no children.
            Object[] templates = (Object[]) new ParamGlobalObjectFactory().getGlobalScriptTemplates("params", new SubElementContext(null));
            ScriptPaletteParamPanel palette = (ScriptPaletteParamPanel) templates[1];
            JTree tree = TestSupport.find(List.<Component>of(palette), JTree.class, t -> true).get(0);
            assertEquals(0, tree.getModel().getChildCount(tree.getModel().getRoot()));
            palette.close();
        });
    }
}
