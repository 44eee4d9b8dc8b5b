/*
 * Builds a table whose model comes from page script. createTableModel evaluates the "w.model"
 * config expression in the context's script scope, calls the result if it is a function, and wraps
 * the script object it gets in an OGScriptTableModel. The inner ScriptModel adapts that object to
 * AbstractParamTableModel: it forwards each query, re-fires the script model's change events with
 * itself as the source, and closes the script model when the base view closes or replaces it. When
 * there is no expression or scope, the result is not a script object, or evaluation throws, the
 * table gets an empty NullParamTableModel.
 */
package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.util.OGScriptTableModel;

import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.LoggerFactory;

/**
 * Table whose rows and cells come from page script. The config property "w.model" is a script
 * expression, evaluated in the context scope, giving the object (or a function returning it)
 * whose functions answer the table queries (see OGScriptTableModel).
 */
public class ParamViewScriptTable extends AbstractParamViewTable {
    /** Config property holding the script expression of the table model object. */
    public static final String PROP_MODEL = "w.model";

    public ParamViewScriptTable(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index,
                                Constraint constraintOverride, Map<String, String> configOverrides) throws ParamViewException {
        super(context, dvOwner, param, index, constraintOverride, configOverrides);
    }

    @Override
    public Param<?> getRowSelectionParam() {
        // The view's own param serves as the row selection param.
        return getParam();
    }

    @Override
    public int getWidgetHint() {
        return 101;
    }

    @Override
    public AbstractParamTableModel createTableModel() {
        ScriptableObject obj = findScriptModel();
        // The base constructor calls this through createAndInitTable, before this class's
        // constructor body runs, so it uses only inherited state; getTable() is already set by
        // then.
        return obj == null ? new NullParamTableModel() : new ScriptModel(new OGScriptTableModel(getTable(), obj));
    }

    /** Evaluates w.model in the context scope; null when absent or not a script object. */
    private ScriptableObject findScriptModel() {
        String expr = getConfigProperty(PROP_MODEL);
        ScriptableObject scope = getContext().getContextScope();
        // A blank expression or a missing scope gives no model, without entering a script context.
        if (expr == null || expr.trim().isEmpty() || scope == null) {
            return null;
        }
        // Context.enter binds a Rhino context to this thread; the exit in finally pairs with it
        // even when evaluation throws.
        Context cx = Context.enter();
        try {
            Object o = cx.evaluateString(scope, expr, PROP_MODEL, 1, null);
            if (o instanceof Function) {
                // A function result is called with no arguments, with the scope as both scope and
                // this; an expression that names a factory function thus yields the object that
                // function returns.
                o = ((Function) o).call(cx, scope, scope, new Object[0]);
            }
            // Any other result, such as a string, a number or null, gives no model.
            return o instanceof ScriptableObject ? (ScriptableObject) o : null;
        } catch (RuntimeException e) {
            // A script failure is logged and leaves an empty table instead of failing the view's
            // construction.
            LoggerFactory.getLogger(ParamViewScriptTable.class).error("Cannot create script table model " + expr, e);
            return null;
        } finally {
            Context.exit();
        }
    }

    /** Presents an OGScriptTableModel as a param table model. */
    private class ScriptModel extends AbstractParamTableModel implements IMustBeClosed {
        private static final long serialVersionUID = 1L;
        private final OGScriptTableModel script;

        ScriptModel(OGScriptTableModel script) {
            this.script = script;
            // Each event is re-fired with the same rows, column and type but with this wrapper as
            // the source, so listeners on the wrapper, the base view's included, see the script's
            // changes.
            script.addTableModelListener(e -> fireTableChanged(
                new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType())));
        }

        @Override
        public int getRowCount() {
            return script.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return script.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return script.getColumnName(column);
        }

        @Override
        public Object getValueAt(int row, int col) {
            return script.getValueAt(row, col);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return script.isCellEditable(row, col);
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            script.setValueAt(value, row, col);
        }

        @Override
        public String getModelCellStyle(JTable table, int row, int col) {
            return script.getCellStyle(row, col);
        }

        @Override
        public Integer getRowHeight(int row) {
            return script.getRowHeight(row);
        }

        @Override
        public boolean isRowHeaderVisible() {
            return script.isRowHeaderVisible();
        }

        @Override
        public String getRowHeader(int row) {
            return script.getRowHeader(row);
        }

        @Override
        public boolean hasDragHandle() {
            // With no drag handle, column 0 shows the script's value and row drags never start.
            return false;
        }

        @Override
        public int getParamIndexForCell(int row, int col) {
            return script.getParamIndex(row, col);
        }

        @Override
        public Param<?> getColumnParam(int row, int col) {
            ObjectID oid = script.getOid(row, col);
            // The cell's param is looked up by OID in the default param source; a cell without an
            // OID has no param.
            return oid == null ? null : DefaultParamSource.getParamSource().getParam(getContext(), oid);
        }

        @Override
        public Object getRealValueAt(int row, int col) {
            return script.getValueAt(row, col);
        }

        @Override
        public String[] getColumnIDs(int[] columns) {
            // Null gives null; otherwise the result has one ID per requested column, in the same
            // order.
            if (columns == null) {
                return null;
            }
            String[] ids = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                ids[i] = script.getColumnID(columns[i]);
            }
            return ids;
        }

        @Override
        public int[] getColumnIndices(String[] columnIDs) {
            if (columnIDs == null) {
                return null;
            }
            // Each ID is searched across all columns, and an ID with no match gets -1; IDs {"b",
            // "x"} against columns "a" and "b" give {1, -1}.
            int[] idx = new int[columnIDs.length];
            for (int i = 0; i < columnIDs.length; i++) {
                idx[i] = -1;
                for (int c = 0; c < getColumnCount(); c++) {
                    if (columnIDs[i].equals(script.getColumnID(c))) {
                        idx[i] = c;
                        break;
                    }
                }
            }
            return idx;
        }

        @Override
        public String getConfigProperty(String configID) {
            return ParamViewScriptTable.this.getConfigProperty(configID);
        }

        @Override
        public Param<?> getRowSelectionParam() {
            return ParamViewScriptTable.this.getRowSelectionParam();
        }

        @Override
        public boolean isBusy() {
            // Never busy, so each change event makes the base view refresh its rows.
            return false;
        }

        @Override
        public void swapRows(int row1, int row2) {
            script.swapRows(row1, row2);
        }

        @Override
        public void close() {
            script.close();
        }
    }
}
