/*
 * Shows params as table columns, one column per entry of an int, string or string-string choice
 * constraint; each entry names an object ID that resolves to a column param, and row i of every
 * column is element i of that param. The outer view requires a choice constraint and swaps in a
 * new one when its own param's Choices property changes, then rebuilds the table on the Swing
 * event thread. The inner model listens to column params and to optional config-named row style,
 * header and height params. Off-thread value changes are re-posted to the event thread, and a
 * row-count change forces a full refresh; close() detaches the listeners.
 */
package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

public class NewParamViewTable extends AbstractParamViewTable {

	@Override
	public Param<?> getRowSelectionParam() {
		// The view's own param serves as the row selection param, and the inner model delegates to
		// this method.
		return getParam();
	}

	/**
	 * @param context
	 *            the IStyledElementContext to use
	 * @throws ParamViewException
	 *             if neither the override nor the param provides a choice
	 *             constraint
	 */
	public NewParamViewTable(IStyledElementContext context,
			IParamViewManager dvOwner, Param<?> param, int index,
			Constraint constraintOverride,
			Map<String, String> configOverrides) throws ParamViewException {
		super(context, dvOwner, param, index, constraintOverride,
				configOverrides);

		// The override is used only when it is itself a choice constraint; any other override,
		// including null, falls back to the param's own constraint.
		Constraint constraint = constraintOverride;
		if (!(constraint instanceof ConstraintIntChoice)
				&& !(constraint instanceof ConstraintStringChoice)
				&& !(constraint instanceof ConstraintStringStringChoice)) {
			constraint = param.getConstraint();
		}

		// Example: a non-choice override on a param whose constraint is a ConstraintIntChoice
		// passes, but if both are non-choice the view cannot be built.
		if (!(constraint instanceof ConstraintIntChoice)
				&& !(constraint instanceof ConstraintStringChoice)
				&& !(constraint instanceof ConstraintStringStringChoice)) {
			throw new ParamViewException(
					"Constraint is not valid for creating a table");
		}

	}

	@Override
	public boolean paramStructureChanged(Param<?> param,
			String propertyName, Object oldValue, Object newValue) {

		Param<?> myParam = getParam();

		// Only the Choices property of this view's own param is handled here; other params and
		// properties go to the superclass.
		if (param == myParam && "Choices".equals(propertyName)) {
			
			Constraint oldC =(Constraint)oldValue;
			Constraint newC =(Constraint)newValue;
			
			// replaceConstraint returns 0 when it accepted the new choice constraint and scheduled
			// a rebuild, and that is reported here as true.
			if (replaceConstraint(oldC, newC) == 0) {
				// table structure has changed
				return true;
			}
			return false;
		}
		return super.paramStructureChanged(param, propertyName, oldValue,
				newValue);
	}
	
	@Override
	public int replaceConstraint(Constraint oldConstraint,
			Constraint newConstraint) {
		
		// This is an identity check: the swap is handled here only when the old constraint is the
		// one currently driving the columns.
		if (oldConstraint != getConstraint()) {
			return super.replaceConstraint(oldConstraint, newConstraint);
		}
		
		// only choice constraints can define the table columns
		if (newConstraint instanceof ConstraintIntChoice
				|| newConstraint instanceof ConstraintStringChoice
				|| newConstraint instanceof ConstraintStringStringChoice) {
			// It is stored first so that getConstraint, which createTableModel reads, returns the
			// new choices when the table is rebuilt.
			internalSetConstraint(newConstraint);
			
			// The rebuild is posted so that it runs on the event thread, whatever thread delivered
			// the change.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					createAndInitTable(null);
				}
			});
			
			return 0;
		}
		else {
			return super.replaceConstraint(oldConstraint, newConstraint);
		}
	}
	
	@Override
	public AbstractParamTableModel createTableModel() {
		// Each call builds a fresh model bound to the current choice constraint and resolves
		// column params from the default param source.
		return new ParamTableModel(getContext(), DefaultParamSource.getParamSource(), getConstraint());
	}

	protected class ParamTableModel extends AbstractParamTableModel implements
			ArrayParamListener, ParamStructureListener, IMustBeClosed {

		private static final long serialVersionUID = -1192434886415701755L;
		/**
		 * Coordinates queued change notifications through changeStart and changeEnd; every
		 * whole-table event resets it.
		 */
		private ChangeLoadTracker changeTracker = new ChangeLoadTracker();

		/**
		 * Column params in choice order, with unresolved choices skipped; index 0 is the first
		 * data column, which is view column 1 when a drag handle is shown.
		 */
		private Param<?>[] tableColumns;
		/** The choice of each column, for the headers; null entries for string choices. */
		private NamedChoice[] columnChoices;
		private Constraint constraint;
		/**
		 * -1 means not yet computed; otherwise it holds the element count of the longest column
		 * param.
		 */
		private int cachedRowCount = -1;

		private Param<?> rowHeader;
		private ParamInt rowAccess;
		private ParamInt rowHeight;
		private Param<?> rowStyle;

		/**
		 * True only while checkRowCountChange fires its full data change, so listeners that query
		 * isBusy during that event see the model as busy.
		 */
		private boolean awaitingUpdate = false;

		/**
		 * Set by close; it turns later and already queued notifications into no-ops.
		 */
		private boolean closed = false;

		public ParamTableModel(ISimpleContext ctx, IParamSource paramSource,
				Constraint constraint) {
			// Each optional row param is named by a config property holding an object ID; when
			// OIDUtils.getFrom yields no ID, the field stays null.
			String rowAccessOidS = getConfigProperty("w.rowaccessparam");
			ObjectID rowAccessOID = OIDUtils.getFrom(rowAccessOidS);
			if (rowAccessOID != null) {
				Param<?> p = paramSource.getParam(NewParamViewTable.this.getContext(), rowAccessOID);
				// Row access is used only if the resolved param is a ParamInt, and it gets no
				// listener, so access changes take effect only when cells are next queried.
				if (p instanceof ParamInt) {
					rowAccess = (ParamInt) p;
				}
			}

			String rowStyleOidS = getConfigProperty("w.rowstyleparam");
			ObjectID rowStyleOID = OIDUtils.getFrom(rowStyleOidS);
			if (rowStyleOID != null) {
				rowStyle = paramSource.getParam(NewParamViewTable.this.getContext(),
						rowStyleOID);
				if (rowStyle != null) {
					// Removing before adding keeps repeated registrations of this listener on the
					// same param from stacking, for example a param used both as row style and as
					// a column.
					rowStyle.removeParamListener(this);
					rowStyle.addParamListener(this);
				}
			}

			String rowHeaderOidS = getConfigProperty("w.rowheaderparam");
			ObjectID rowHeaderOID = OIDUtils.getFrom(rowHeaderOidS);
			if (rowHeaderOID != null) {
				rowHeader = paramSource.getParam(NewParamViewTable.this.getContext(),
						rowHeaderOID);
				if (rowHeader != null) {
					rowHeader.removeParamListener(this);
					rowHeader.addParamListener(this);
				}
			}

			String rowHeightOidS = getConfigProperty("w.rowheightparam");
			ObjectID rowHeightOID = OIDUtils.getFrom(rowHeightOidS);
			if (rowHeightOidS != null) {
				Param<?> p = paramSource.getParam(NewParamViewTable.this.getContext(),
						rowHeightOID);
				if (p instanceof ParamInt) {
					rowHeight = (ParamInt) p;
					if (rowHeight != null) {
						rowHeight.removeParamListener(this);
						rowHeight.addParamListener(this);
					}
				}
			}

			// Columns are resolved with the ctx argument, while the row params above use the outer
			// view's context.
			Collection<Param<?>> cols = new LinkedList<Param<?>>();
			Collection<NamedChoice> colChoices = new LinkedList<NamedChoice>();

			// The three choice kinds differ only in where the object ID comes from: getValue for
			// int choices, the string itself for string choices, and getValueString for
			// string-string choices.
			if (constraint instanceof ConstraintIntChoice) {
				for (NamedChoice choice : ((ConstraintIntChoice) constraint)
						.getChoices()) {
					Param<?> p = paramSource.getParam(ctx,
							OIDUtils.getFrom(choice.getValue()));
					// Choices whose ID resolves to no param are skipped, so there may be fewer
					// columns than choices; a choice is added together with its param, so
					// columnChoices stays index-aligned with tableColumns.
					if (p != null) {
						cols.add(p);
						colChoices.add(choice);
						p.removeParamListener(this);
						p.addParamListener(this);

						p.removeParamStructureListener(this);
						p.addParamStructureListener(this);
					}
				}
			} else if (constraint instanceof ConstraintStringChoice) {
				for (String v : ((ConstraintStringChoice) constraint)
						.getChoices()) {
					Param<?> p = paramSource.getParam(ctx,
							OIDUtils.getFrom(v));
					if (p != null) {
						cols.add(p);
						p.removeParamListener(this);
						p.addParamListener(this);

						p.removeParamStructureListener(this);
						p.addParamStructureListener(this);
					}
				}
			} else if (constraint instanceof ConstraintStringStringChoice) {
				for (NamedChoice choice : ((ConstraintStringStringChoice) constraint)
						.getChoices()) {
					Param<?> p = paramSource.getParam(ctx,
							OIDUtils.getFrom(choice.getValueString()));
					if (p != null) {
						cols.add(p);
						colChoices.add(choice);
						p.removeParamListener(this);
						p.addParamListener(this);

						p.removeParamStructureListener(this);
						p.addParamStructureListener(this);
					}
				}
			}

			tableColumns = cols.toArray(new Param<?>[cols.size()]);
			// Sized by the column count, so string choices, which add no names, give an all-null
			// array of matching length.
			columnChoices = colChoices.toArray(new NamedChoice[cols.size()]);

			this.constraint = constraint;

		}

		@Override
		public String getModelCellStyle(JTable table, int row, int col) {
			if (rowStyle == null) {
				return super.getModelCellStyle(table, row, col);
			}

			// Rows past the style param's length get null rather than the superclass style.
			// Example: a style value warn at row 2 becomes <warn>.
			if (row >= 0 && row < rowStyle.getElementCount()) {
				return new StringBuilder("<").append(rowStyle.getValueAsString(row)).append(">").toString();
			}
			return null;
		}

		@Override
		public boolean isBusy() {
			return awaitingUpdate;
		}

		@Override
		public void swapRows(int row1, int row2) {
			// This guard checks the view's own param, not the column params; each column still
			// refuses writes individually through setValueAt.
			if (NewParamViewTable.this.getParam().isReadOnly()) {
				// can't swap rows if read only
				return;
			}

			for (int i = 0; i < getColumnCount(); i++) {
				// The drag-handle column maps to no param and is skipped.
				Param<?> p = getColumnParam(row1, i);
				if (p == null) {
					continue;
				}

				// The row1 value is read before it is overwritten. Writes go through setValueAt,
				// so a cell that is read-only, locked by row access or past its param's length is
				// left unchanged, and a swap can be partial.
				Object oldValue = getRealValueAt(row1, i);
				setValueAt(getRealValueAt(row2, i), row1, i);
				setValueAt(oldValue, row2, i);
			}
		}

		public String getColumnData(int col) {
			// Converts a view column to a param index: with a drag handle, view column 1 is
			// tableColumns[0], and view column 0 becomes -1 and returns null.
			if (hasDragHandle()) {
				// ignore this column
				col--;
			}
			if (col < 0 || col >= tableColumns.length) {
				return null;
			}

			if (constraint instanceof ConstraintIntChoice) {
				NamedChoice choice = columnChoices[col];
				if (choice != null) {
					return choice.getName();
				}
			} else if (constraint instanceof ConstraintStringChoice) {
				// String choices carry no display name, so the header is the param's own name.
				return tableColumns[col].getName();
			} else if (constraint instanceof ConstraintStringStringChoice) {
				NamedChoice choice = columnChoices[col];
				if (choice != null) {
					return choice.getName();
				}
			}
			return null;
		}

		@Override
		public Param<?> getColumnParam(int row, int col) {
			if (hasDragHandle()) {
				// ignore this column
				col--;
			}
			if (col < 0 || col >= tableColumns.length) {
				return null;
			}

			return tableColumns[col];
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return isCellEditable(rowIndex, columnIndex, false);
		}

		public boolean isCellEditable(int rowIndex, int columnIndex,
				boolean ignoreWidgetHint) {

			// A row-access value of 0 locks the whole row in every column; a null value, or no
			// access param, leaves editability to the column param.
			if (rowAccess != null) {
				Number access = rowAccess.getValue(rowIndex);
				if (access != null) {
					if (access.intValue() == 0) {
						return false;
					}
				}
			}

			Param<?> p = getColumnParam(rowIndex, columnIndex);
			// Also false for rows beyond this column's element count, which happens when columns
			// differ in length.
			if (p == null || rowIndex < 0 || rowIndex >= p.getElementCount()) {
				return false;
			}

			// setValueAt passes true here, so programmatic writes can reach hint 1 and hint 100
			// columns that the user cannot edit in the table.
			if (ignoreWidgetHint) {
				return !p.isReadOnly();
			}
			if (!p.isReadOnly()) {
				// widget hints 1 and 100 are never edited in the table
				if (p.getWidgetHint().intValue() != 1) {
					if (p.getWidgetHint().intValue() != 100) {
						return true;
					}
				}
			}

			return false;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (aValue == null) {
				return;
			}

			if (!isCellEditable(rowIndex, columnIndex, true) || aValue == null) {
				return;
			}

			@SuppressWarnings("unchecked")
			Param<Object> p = (Param<Object>) getColumnParam(rowIndex,
					columnIndex);
			if (p == null || rowIndex < 0 || rowIndex >= p.getElementCount()) {
				return;
			}

			try {
				// No table event is fired here; any repaint comes through paramChanged. Encoding
				// failures are printed and the value is dropped.
				p.requestChange(aValue, rowIndex);
			} catch (ParameterEncodingException ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public String getColumnName(int column) {
			// The drag-handle column gets a single-space header; other columns take their name
			// from getColumnData, which may be null.
			if (hasDragHandle() && column == 0) {
				return " ";
			}

			String name = getColumnData(column);

			if (name != null) {
				return name;
			} else {
				return null;
			}
		}

		@Override
		public int getRowCount() {
			// Computed lazily and cached; checkRowCountChange clears the cache when lengths
			// change.
			if (cachedRowCount >= 0) {
				return cachedRowCount;
			}
			cachedRowCount = calcRowCount();
			return cachedRowCount;
		}

		@Override
		public Integer getRowHeight(int row) {
			if (rowHeight != null) {
				Number rh = rowHeight.getValue(row);
				// A null value for this row falls back to the superclass height.
				if (rh instanceof Number) {
					return rh.intValue();
				}
			}

			return super.getRowHeight(row);
		}

		/**
		 * Example: columns of 3 and 5 elements give 5 rows, and the shorter column shows null for
		 * rows 3 and 4.
		 */
		private int calcRowCount() {
			int max = 0;

			for (Param<?> p : tableColumns) {
				if (p != null && p.getElementCount() > max) {
					max = p.getElementCount();
				}
			}

			return max;
		}

		private boolean checkRowCountChange() {
			// Before the first getRowCount the cache is -1, which never equals a computed count,
			// so the first check reports a change.
			int oldRowCount = cachedRowCount;
			int newRowCount = calcRowCount();
			if (oldRowCount != newRowCount) {
				// row count is changing, need to reinitialise the table and
				// column widths etc..
				cachedRowCount = -1;
				// The cache is cleared before firing, so listeners that call getRowCount during
				// the event get the new count.
				awaitingUpdate = true;
				fireTableDataChanged();
				awaitingUpdate = false;
				NewParamViewTable.this.displayParamValue(NewParamViewTable.this.getParam());
				return true;
			}

			return false;
		}

		@Override
		public void fireTableDataChanged() {
			// A full data or structure event covers every tracked change, so the tracker is reset
			// first.
			changeTracker.reset();
			super.fireTableDataChanged();
		}

		@Override
		public void fireTableStructureChanged() {
			changeTracker.reset();
			super.fireTableStructureChanged();
		}

		@Override
		public void fireTableChanged(TableModelEvent e) {
			if (e != null) {
				// TableModelEvent uses -1 for the header row and Integer.MAX_VALUE for all rows,
				// so only whole-table events reset the tracker; single-cell and row-range events
				// pass through unchanged.
				if (e.getFirstRow() == -1
						|| e.getLastRow() == Integer.MAX_VALUE) {
					changeTracker.reset();
				}
			}
			super.fireTableChanged(e);
		}

		@Override
		public int getColumnCount() {
			// Adds one leading column when a drag handle is shown.
			return tableColumns.length + (hasDragHandle() ? 1 : 0);
		}

		@Override
		public Object getRealValueAt(int rowIndex, int columnIndex) {
			Param<?> p = getColumnParam(rowIndex, columnIndex);
			if (p == null || rowIndex < 0 || rowIndex >= p.getElementCount()) {
				return null;
			}

			// Gives the typed element used for edits and swaps, while getValueAt gives the string
			// form for display.
			return p.getValue(rowIndex);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Param<?> p = getColumnParam(rowIndex, columnIndex);
			if (p == null || rowIndex < 0 || rowIndex >= p.getElementCount()) {
				return null;
			}

			return p.getValueAsString(rowIndex);
		}

		@Override
		public void close() {
			// Set first, so notifications that arrive during the removals below are ignored.
			closed = true;
			changeTracker.close();

			// release listeners
			if (rowStyle != null) {
				rowStyle.removeParamListener(this);
			}

			if (rowHeader != null) {
				rowHeader.removeParamListener(this);
			}

			if (rowHeight != null) {
				rowHeight.removeParamListener(this);
			}

			// Mirrors the registrations made in the constructor; rowAccess was never registered.
			for (Param<?> p : tableColumns) {
				if (p != null) {
					p.removeParamListener(this);
					p.removeParamStructureListener(this);
				}
			}
		}

		@Override
		public boolean isRowHeaderVisible() {
			if (rowHeader != null) {
				// if we have a rowHeader setting, it will always be visible...
				return true;
			}

			return false;
		}

		@Override
		public String getRowHeader(int row) {
			if (rowHeader != null && row >= 0
					&& row < rowHeader.getElementCount()) {
				return rowHeader.getValueAsString(row);
			}

			return null;
		}

		@Override
		public void paramChanged(final Param<?> param) {
			if (closed) {
				return;
			}

			// Off-thread notifications are re-posted to the event thread; changeStart is checked
			// when the posted task runs, and a false result drops the update.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (!changeTracker.changeStart()) {
							return;
						}

						paramChanged(param);
					}
				});
				return;
			}

			// need to force reinit if any param count changed

			if (checkRowCountChange()) {
				// A length change has already fired a full data change that covers this param.
				return;
			}

			// check for queue overflow
			if (changeTracker.isClosed()) {
				// no need to update
				return;
			} else if (changeTracker.isFullRefresh()) {
				// When the tracker asks for a full refresh, one data-changed event replaces the
				// per-cell events and also resets the tracker.
				fireTableDataChanged();
				return;
			}

			// Closes the change opened by changeStart when this update was queued.
			changeTracker.changeEnd();

			if (param == rowStyle) {
				// Style and header changes can affect any row, so all rows are marked updated.
				fireTableRowsUpdated(0, getRowCount() - 1);
				return;
			} else if (param == rowHeader) {
				fireTableRowsUpdated(0, getRowCount() - 1);
				return;
			}

			// Without an index, every cell of each column backed by the changed param is updated;
			// the column is found by identity, so a param used in several columns updates each of
			// them.
			for (int col = 0; col < getColumnCount(); col++) {
				Param<?> p = getColumnParam(0, col);
				if (p == param) {
					for (int row = 0; row < getRowCount(); row++) {
						fireTableCellUpdated(row, col);
					}
				}
			}
		}

		@Override
		public void paramChanged(final Param<?> param, final int index) {
			if (closed) {
				return;
			}

			if (!SwingUtilities.isEventDispatchThread()) {
				// Unlike the whole-param variant, changeStart is checked before posting, so a
				// refused change is never queued.
				if (!changeTracker.changeStart()) {
					return;
				}

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						paramChanged(param, index);
					}
				});
				return;
			}

			// need to check row Count change even though we've dealt with the
			// next param because maybe some other param has also changed

			if (checkRowCountChange()) {
				return;
			}

			// check for queue overflow
			if (changeTracker.isClosed()) {
				// no need to update
				return;
			} else if (changeTracker.isFullRefresh()) {
				fireTableDataChanged();
				return;
			}

			changeTracker.changeEnd();

			if (param == rowStyle) {
				fireTableRowsUpdated(index, index);
				return;
			}

			// Only cell (index, col) is updated, in each column backed by the changed param.
			for (int col = 0; col < getColumnCount(); col++) {
				Param<?> p = getColumnParam(index, col);
				if (p == param) {
					fireTableCellUpdated(index, col);
				}
			}
		}

		@Override
		public boolean paramStructureChanged(final Param<?> param,
				String name, Object oldValue, Object newValue) {
			if (closed) {
				return true;
			}

			// Any structural change of a column param rebuilds the whole table on the event
			// thread; closed is checked again because the model may close while the task waits.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (closed) {
						return;
					}

					NewParamViewTable.this.createAndInitTable(null);
				}
			});

			return true;
		}

		@Override
		public int[] getColumnIndices(String[] columnIDs) {
			if (columnIDs == null) {
				return null;
			}

			// if there is a drag handle, then we need to start offset 1 column
			// along!
			int offset = hasDragHandle() ? 1 : 0;

			Param<?>[] columns = tableColumns;
			if (columns == null) {
				return null;
			}

			ArrayList<Integer> wrapped = new ArrayList<Integer>(columns.length);

			// Each ID is matched against the column params' object ID strings and takes the first
			// match; null or unmatched IDs are dropped, and if none match the result is null.
			// Example: IDs [b, z] with columns [a, b] and a drag handle give [2].
			for (String str : columnIDs) {
				if (str != null) {
					for (int j = 0; j < columns.length; j++) {
						if (columns[j] != null) {
							if (str.equals(columns[j].getOid().toString())) {
								wrapped.add(j + offset);
								break;
							}
						}
					}
				}
			}

			if (wrapped.isEmpty()) {
				return null;
			} else {
				int[] ret = new int[wrapped.size()];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = wrapped.get(i);
				}
				return ret;
			}
		}

		@Override
		public String[] getColumnIDs(int[] columns) {
			if (columns == null) {
				return null;
			}

			LinkedList<String> colIDs = new LinkedList<String>();
			for (int column : columns) {
				// View columns are mapped back through getColumnParam, so this inverts
				// getColumnIndices; the drag-handle column and out-of-range indices are left out.
				Param<?> p = getColumnParam(0, column);
				if (p != null) {
					colIDs.add(p.getOid().toString());
				}
			}

			return colIDs.toArray(new String[colIDs.size()]);
		}

		@Override
		public String getConfigProperty(String configID) {
			return NewParamViewTable.this.getConfigProperty(configID);
		}

		@Override
		public int getParamIndexForCell(int row, int col) {
			// Row i of every column is element i of that column's param.
			return row;
		}

		@Override
		public Param<?> getRowSelectionParam() {
			return NewParamViewTable.this.getRowSelectionParam();
		}
	}
}
