/*
 * Shows a param as a scrolled Swing table whose rows and cells come from a model the subclass
 * builds in createTableModel. The constructor sets up the table's renderer (model cell styles, a
 * handle glyph in model column 0), a mouse listener that moves rows by swapping neighbours while
 * dragging, and the row header list, then installs the first model through createAndInitTable.
 * After a model change event or a displayed value, refreshRows reapplies the viewport height, the
 * row heights and the row header. The model field is shared by the renderer, the drag listener and
 * the change listener; createAndInitTable replaces it and closes the old one.
 */
package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.Param;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

/**
 * A param view whose control is a scrolled JTable over the model from createTableModel. It
 * applies the model's cell styles, row heights, row headers and drag-handle row moves.
 */
public abstract class AbstractParamViewTable extends ParamView {
    private final JTable table;
    private final JScrollPane scroll;
    private final JList<String> rowHeader = new JList<String>();
    private AbstractParamTableModel model;
    private Constraint constraint;
    private boolean editable = true;
    /**
     * The refresh is queued on the event thread, and skipped while the model reports busy, so a
     * model's own bulk work does not queue one refresh per event.
     */
    private final TableModelListener modelListener = e -> {
        if (model != null && !model.isBusy()) {
            SwingUtilities.invokeLater(this::refreshRows);
        }
    };

    protected AbstractParamViewTable(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index,
                                     Constraint constraintOverride, Map<String, String> configOverrides)
    throws ParamViewException {
        super(context, dvOwner, param, index, configOverrides);
        // Only a choice override (int, string or string-string choice) replaces the param's
        // constraint; any other override, null included, is ignored.
        constraint = isChoice(constraintOverride) ? constraintOverride : param.getConstraint();
        table = new JTable() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // The editable flag is checked on top of the model's answer, so setEditable(false)
                // blocks every cell without touching the model.
                return editable && super.isCellEditable(row, column);
            }

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                int mcol = convertColumnIndexToModel(column);
                // In model column 0 of a model with a drag handle, the cell text becomes the "≡"
                // glyph, whatever the cell value is.
                if (model != null && model.hasDragHandle() && mcol == 0 && c instanceof javax.swing.JLabel) {
                    ((javax.swing.JLabel) c).setText("\u2261");
                }
                // Swing reuses one renderer component for many cells, so an unselected cell gets
                // the table colours back before styling; otherwise a style set for one cell would
                // carry over to the next.
                if (!isCellSelected(row, column)) {
                    c.setBackground(getBackground());
                    c.setForeground(getForeground());
                }
                // The style is looked up by model row and column, so it stays with its cell when
                // the view sorts rows or moves columns; a null style keeps the default look.
                String style = model == null ? null : model.getModelCellStyle(this, convertRowIndexToModel(row), mcol);
                if (style != null) {
                    getContext().getControlFormatter().formatControl(style, c);
                }
                return c;
            }
        };
        table.setFillsViewportHeight(true);
        MouseAdapter drag = new MouseAdapter() {
            private int dragRow = -1;

            @Override
            public void mousePressed(MouseEvent e) {
                int col = table.columnAtPoint(e.getPoint());
                boolean onHandle = model != null && model.hasDragHandle() && col >= 0 && table.convertColumnIndexToModel(col) == 0;
                // A drag starts only on a handle cell of an editable table; otherwise dragRow is
                // -1 and mouseDragged does nothing.
                dragRow = onHandle && editable ? table.rowAtPoint(e.getPoint()) : -1;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (dragRow >= 0 && row >= 0 && row != dragRow) {
                    // The row moves one step at a time: a drag from view row 2 to 5 swaps (2,3),
                    // (3,4), (4,5), carrying the dragged row to 5 while rows 3 to 5 shift up by
                    // one; each view index is converted to a model index for its swap.
                    int step = row > dragRow ? 1 : -1;
                    for (int r = dragRow; r != row; r += step) {
                        model.swapRows(table.convertRowIndexToModel(r), table.convertRowIndexToModel(r + step));
                    }
                    // dragRow follows the moved row so the next drag event continues from its new
                    // place, and the selection follows it as well.
                    dragRow = row;
                    table.setRowSelectionInterval(row, row);
                }
            }
        };
        table.addMouseListener(drag);
        table.addMouseMotionListener(drag);
        scroll = new JScrollPane(table);
        rowHeader.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int i, boolean sel, boolean focus) {
                // Passing false for selected and focused makes every header render unselected.
                Component c = super.getListCellRendererComponent(list, value, i, false, false);
                // Clearing the preferred size first makes getPreferredSize report the label's
                // natural size instead of the size set on the previous call to this reused
                // component.
                c.setPreferredSize(null);
                // The width gets 6 extra pixels; the height matches the table row, so headers stay
                // level with rows of varying height, and indices past the table's rows use the
                // default height.
                c.setPreferredSize(new Dimension(c.getPreferredSize().width + 6,
                                                          i < table.getRowCount() ? table.getRowHeight(i) : table.getRowHeight()));
                return c;
            }
        });
        createAndInitTable(null);
        installClientProperties(new JComponent[] { scroll, table }, null);
    }

    private static boolean isChoice(Constraint c) {
        return c instanceof ConstraintIntChoice || c instanceof ConstraintStringChoice || c instanceof ConstraintStringStringChoice;
    }

    public abstract Param<?> getRowSelectionParam();

    public abstract AbstractParamTableModel createTableModel();

    protected JTable getTable() {
        return table;
    }

    protected AbstractParamTableModel getModel() {
        return model;
    }

    protected void internalSetConstraint(Constraint c) {
        if (c != null) {
            constraint = c;
        }
    }

    /** (Re)creates the model, closing the old one, and re-reads rows; null keeps the constraint. */
    protected void createAndInitTable(Constraint updatedConstraint) {
        // Once the view is closed, no new model is built; the current one is closed instead.
        if (isClosed()) {
            closeModel();
            return;
        }
        internalSetConstraint(updatedConstraint);
        AbstractParamTableModel old = model;
        if (old != null) {
            // The listener comes off the old model first, so late events from it no longer trigger
            // refreshes.
            old.removeTableModelListener(modelListener);
        }
        model = createTableModel();
        if (model == null) {
            // An empty model replaces a null result, so model is never null after this method.
            model = new NullParamTableModel();
        }
        table.setModel(model);
        model.addTableModelListener(modelListener);
        // The old model is closed only after the table has switched to the new one.
        if (old instanceof IMustBeClosed) {
            ((IMustBeClosed) old).close();
        }
        refreshRows();
    }

    private void closeModel() {
        if (model instanceof IMustBeClosed) {
            ((IMustBeClosed) model).close();
        }
    }

    /** Applies the model's row heights and row headers. */
    private void refreshRows() {
        if (model == null) {
            return;
        }
        int rows = model.getRowCount();
        // The requested height is the default row height times the row count, clamped to 1 through
        // 12 rows; with 16-pixel rows, 3 rows ask for 48 pixels, and 40 rows ask for 192 pixels
        // and scroll.
        table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredSize().width,
                                                               table.getRowHeight() * Math.max(1, Math.min(rows, 12))));
        // The loop stops at the smaller of the model and table row counts; only positive heights
        // that differ are set, so a null or 0 keeps the current height.
        for (int r = 0; r < rows && r < table.getRowCount(); r++) {
            Integer h = model.getRowHeight(r);
            if (h != null && h > 0 && table.getRowHeight(r) != h) {
                table.setRowHeight(r, h);
            }
        }
        if (model.isRowHeaderVisible()) {
            // The list model holds on to this model instance, so after a model swap the header
            // stays correct only because createAndInitTable calls refreshRows, which builds a new
            // list model.
            final AbstractParamTableModel m = model;
            rowHeader.setModel(new AbstractListModel<String>() {
                private static final long serialVersionUID = 1L;

                @Override
                public int getSize() {
                    return m.getRowCount();
                }

                @Override
                public String getElementAt(int i) {
                    String s = m.getRowHeader(i);
                    return s == null ? "" : s;
                }
            });
            rowHeader.setBackground(table.getTableHeader().getBackground());
            scroll.setRowHeaderView(rowHeader);
        } else {
            scroll.setRowHeaderView(null);
        }
    }

    @Override
    protected void displayParamValue(Param<?> p) {
        // This may be called off the event thread; there the refresh is queued, and on the event
        // thread it runs at once.
        if (SwingUtilities.isEventDispatchThread()) {
            refreshRows();
        } else {
            SwingUtilities.invokeLater(this::refreshRows);
        }
    }

    @Override
    public void close() {
        super.close();
        closeModel();
    }

    @Override
    public boolean isMultiElementView() {
        return true;
    }

    @Override
    public Constraint getConstraint() {
        return constraint;
    }

    @Override
    public JComponent getControl() {
        return scroll;
    }

    @Override
    public int getFillHint() {
        return 15;
    }

    @Override
    public int getWidgetHint() {
        return 36;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        // Switching editing off also cancels an edit in progress, which drops the typed value
        // instead of committing it.
        if (!editable && table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }
}
