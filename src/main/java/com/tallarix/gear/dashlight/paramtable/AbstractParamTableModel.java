package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.gear.param.Param;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model over params: columns map to params and cells to param elements. Row styles, row
 * heights, row headers and a drag-handle column are optional.
 */
public abstract class AbstractParamTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /** Config property that adds a drag-handle column 0 for reordering rows. */
    public static final String PROP_DRAG_HANDLE = "w.draghandle";

    public abstract int getParamIndexForCell(int row, int col);

    public abstract Param<?> getColumnParam(int row, int col);

    public abstract Object getRealValueAt(int row, int col);

    public abstract String[] getColumnIDs(int[] columns);

    public abstract int[] getColumnIndices(String[] columnIDs);

    public abstract String getConfigProperty(String configID);

    public abstract Param<?> getRowSelectionParam();

    /** True while the model is refreshing, when the table should not react to its events. */
    public abstract boolean isBusy();

    public abstract void swapRows(int row1, int row2);

    /** Formatter style ("&lt;...&gt;") of a cell, or null for none. */
    public String getModelCellStyle(JTable table, int row, int col) {
        return null;
    }

    /** Height of a row, or null for the table's default. */
    public Integer getRowHeight(int row) {
        return null;
    }

    public boolean isRowHeaderVisible() {
        return false;
    }

    public String getRowHeader(int row) {
        return null;
    }

    /** True when model column 0 is a handle for dragging rows. */
    public boolean hasDragHandle() {
        return "true".equals(getConfigProperty(PROP_DRAG_HANDLE));
    }
}
