/*
 * An empty table model with no rows or columns: every lookup returns null, zero or false, and row
 * swaps do nothing, so it fits wherever an AbstractParamTableModel is needed but no params are
 * bound.
 */
package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.gear.param.Param;

public class NullParamTableModel extends AbstractParamTableModel {
	
	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex){
		return null;
	}

	@Override
	public int getParamIndexForCell(int row, int col) {
		return 0;
	}

	@Override
	public Param<?> getColumnParam(int row, int col) {
		return null;
	}

	@Override
	public Object getRealValueAt(int row, int col) {
		return null;
	}

	@Override
	public String[] getColumnIDs(int[] columns) {
		return null;
	}

	@Override
	public int[] getColumnIndices(String[] columnIDs) {
		return null;
	}

	@Override
	public String getConfigProperty(String configID) {
		return null;
	}

	@Override
	public Param<?> getRowSelectionParam() {
		return null;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public void swapRows(int row1, int row2) {
		// NOP
	}
}
