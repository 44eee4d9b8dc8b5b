/*
 * Builds param-table and script-table pages from XML device and layout strings and checks the
 * resulting TableModels. For widget 36, the choice keys of the INT_CHOICE param name the array
 * params that become columns, the choice text becomes each header, and the array param given as
 * w.rowaccessparam marks each row editable or locked. For widget 101, the model is the object
 * returned by the ogScript function named in w.model. Edits go through setValueAt on the event
 * thread and are checked on the params or the script's data, while device changes are checked on
 * the model.
 */
package com.tallarix.gear.dashlight.paramtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Test;

/** The param table (widget 36) and the script table (widget 101), built from a page's param element. */
public class ParamTablesTest {

    /**
     * Gives four rows: column params 0x41 and 0x42 hold four elements each, and the flags 1,0,1,1
     * in 0x43 lock only row 1.
     */
    private static final String COLUMNS =
        "<param oid='0x40' type='INT32' widget='36' constrainttype='INT_CHOICE' value='0' w.rowaccessparam='0x43'>"
        + "<choice key='0x41'>Level</choice><choice key='0x42'>Label</choice></param>"
        + "<param oid='0x41' type='INT32_ARRAY'><value>10</value><value>20</value><value>30</value><value>40</value></param>"
        + "<param oid='0x42' type='STRING_ARRAY' precision='8'><value>a</value><value>b</value><value>c</value><value>d</value></param>"
        + "<param oid='0x43' type='INT32_ARRAY'><value>1</value><value>0</value><value>1</value><value>1</value></param>";

    /**
     * Builds the layout against the device, flushes the UI and requires exactly one JTable among
     * the built components, failing the test otherwise.
     */
    private static JTable table(XMLDevice device, String layout) throws Exception {
        List<Component> built = new ArrayList<Component>();
        TestSupport.build(device, TestSupport.parse(layout), built);
        TestSupport.flushUI();
        List<JTable> tables = TestSupport.find(built, JTable.class, t -> true);
        assertEquals(1, tables.size());
        return tables.get(0);
    }

    private static Param<?> param(XMLDevice device, int oid) {
        return device.getParam(OIDUtils.getFrom(oid));
    }

    @Test
    public void tableCellEditReachesTheColumnParamElement() throws Exception {
        XMLDevice device = TestSupport.device(COLUMNS);
        JTable table = table(device, "<abs><param oid='0x40'/></abs>");
        TableModel m = table.getModel();
        assertEquals(4, m.getRowCount());
        assertEquals(2, m.getColumnCount());
        assertEquals("Level", m.getColumnName(0));
        // Column 1 is backed by 0x42, so row 2 reads its third element, "c".
        assertEquals("c", m.getValueAt(2, 1));

        // The string "77" must end up in element 2 of 0x41 as the int 77.
        SwingUtilities.invokeAndWait(() -> m.setValueAt("77", 2, 0));
        assertEquals(77, ((Number) param(device, 0x41).getValue(2)).intValue());
    }

    @Test
    public void headersStayOnTheirColumnsWhenAChoiceHasNoParam() throws Exception {
        // A leading choice 0x49 with no matching param is inserted; the headers must still sit on
        // the two real columns rather than shift by one.
        XMLDevice device = TestSupport.device(COLUMNS.replace("<choice key='0x41'>", "<choice key='0x49'>Gone</choice><choice key='0x41'>"));
        TableModel m = table(device, "<abs><param oid='0x40'/></abs>").getModel();
        assertEquals(2, m.getColumnCount());
        assertEquals("Level", m.getColumnName(0));
        assertEquals("Label", m.getColumnName(1));
    }

    @Test
    public void rowAccessZeroLocksTheRowAndDeviceChangesShow() throws Exception {
        XMLDevice device = TestSupport.device(COLUMNS);
        JTable table = table(device, "<abs><param oid='0x40'/></abs>");
        TableModel m = table.getModel();
        // Row 1 has access flag 0, so its cells refuse edits; row 0 has flag 1 and stays editable.
        assertFalse(m.isCellEditable(1, 0));
        assertTrue(m.isCellEditable(0, 1));
        // An edit to the locked row is pushed anyway and must leave element 1 at 20.
        SwingUtilities.invokeAndWait(() -> m.setValueAt("5", 1, 0));
        assertEquals(20, ((Number) param(device, 0x41).getValue(1)).intValue());

        param(device, 0x42).requestChange("zz", 3);
        TestSupport.flushUI();
        assertEquals("zz", m.getValueAt(3, 1));
    }

    @Test
    public void scriptTableReadsAndEditsTheScriptValues() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x50' type='INT32' value='0'/>");
        // The script keeps rows in a JS array, only column 1 is editable, and setValueAt stores
        // the value with "s" appended and returns true.
        JTable table = table(device, "<abs><ogscript>"
            + "var rows = [['Intro', 10], ['Verse', 32], ['Chorus', 64]];"
            + "function makeModel() { return {"
            + "  getRowCount: function() { return rows.length; },"
            + "  getColumnCount: function() { return 2; },"
            + "  getColumnName: function(c) { return c == 0 ? 'Cue' : 'Time'; },"
            + "  getValueAt: function(r, c) { return rows[r][c]; },"
            + "  isCellEditable: function(r, c) { return c == 1; },"
            + "  setValueAt: function(v, r, c) { rows[r][c] = v + 's'; return true; } }; }"
            + "</ogscript><param oid='0x50' widget='101' w.model='makeModel'/></abs>");
        TableModel m = table.getModel();
        assertEquals(3, m.getRowCount());
        assertEquals(2, m.getColumnCount());
        assertEquals("Time", m.getColumnName(1));
        assertEquals("Verse", m.getValueAt(1, 0));
        assertFalse(m.isCellEditable(1, 0));

        SwingUtilities.invokeAndWait(() -> m.setValueAt("21", 1, 1));
        // "21" reads back as "21s", which shows the edit ran through the script's setValueAt.
        assertEquals("21s", m.getValueAt(1, 1));
    }

    /**
     * In a sorted table the script's selectionChanged gets model rows and view rows apart; a
     * script that adds a row after a full refresh keeps the column widths the user set.
     */
    @Test
    public void scriptTableSelectionInASortedTableAndAnAddedRow() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x50' type='INT32' value='0'/>");
        String layout = "<abs><ogscript>"
            + "var rows = [['Intro', 10], ['Verse', 32], ['Chorus', 64]];"
            + "function makeModel() { return {"
            + "  getRowCount: function() { return rows.length; },"
            + "  getColumnCount: function() { return 2; },"
            + "  getValueAt: function(r, c) { return rows[r][c]; },"
            + "  isCellEditable: function(r, c) { return true; },"
            + "  setValueAt: function(v, r, c) { rows.push([v, 0]); this.model.rowsUpdated(null, null);"
            + "    this.model.rowCountChanged(); return true; },"
            + "  selectionChanged: function(r, c, vr, vc) { params.setValue(0x50, 0, r[0] * 10 + vr[0]); } }; }"
            + "</ogscript><param oid='0x50' widget='101' w.model='makeModel'/></abs>";
        JTable table = table(device, layout);
        // Sorting column 0 descending gives the view order Verse, Intro, Chorus, so view row 0 is
        // model row 1. selectionChanged writes 1·10 + 0 = 10; a mix-up of the two index sets would
        // give 0 or 11 instead.
        SwingUtilities.invokeAndWait(() -> {
            table.setAutoCreateRowSorter(true);
            table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            table.setRowSelectionInterval(0, 0);
        });
        assertEquals(10, ((Number) param(device, 0x50).getValue(0)).intValue());

        JTable fresh = table(device, layout);
        SwingUtilities.invokeAndWait(() -> {
            // The width is set before the edit. The script's setValueAt appends a row, fires
            // rowsUpdated(null, null) and then rowCountChanged, and the 200-pixel width must
            // survive that refresh.
            fresh.getColumnModel().getColumn(1).setPreferredWidth(200);
            fresh.getModel().setValueAt("Outro", 0, 1);
        });
        // Four rows, the appended one included.
        assertEquals(4, fresh.getRowCount());
        assertEquals(200, fresh.getColumnModel().getColumn(1).getPreferredWidth());
    }
}
