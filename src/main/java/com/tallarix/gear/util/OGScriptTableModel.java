/*
 * Adapts a JavaScript object, run through Rhino, into a Swing table model: counts, cell values,
 * column names, editability, styles, row heights and sort comparators are all answered by calling
 * named functions on that object, and a missing function, a result of the wrong type or a thrown
 * exception gives a fixed default instead. Each script call enters a Rhino Context only when the
 * current thread has none, and exits only the context it entered. The constructor turns header
 * clicks and selection changes into script callbacks, exposes the model to the script as the
 * property model, then runs modelOpened; close removes those hooks and runs modelClosed. Changes
 * are pushed back through rowsUpdated, cellUpdated, rowCountChanged and refreshAll, which move to
 * the event dispatch thread before firing table events. A cached row count lets growth or
 * shrinkage reach the table as row insert or delete events.
 */
package com.tallarix.gear.util;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.StringNumberComparator;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * close removes the listeners the constructor attached to the table and runs the script's
 * modelClosed, so each instance should be closed once its table no longer uses it.
 */
public class OGScriptTableModel extends AbstractTableModel implements IMustBeClosed {

    private static final long      serialVersionUID = 732561997906213095l;

    private final static Logger    LOGGER           = LoggerFactory
            .getLogger(OGScriptTableModel.class);

    /**
     * Script object whose functions are looked up by name on every call rather than once, so a
     * function the script replaces at run time is used from the next call on.
     */
    private ScriptableObject       scriptable;

    /**
     * Returned by getDefaultStyle for rows at an even view index; this class only stores and
     * returns it.
     */
    private String                 evenRowStyle;

    /**
     * Returned by getDefaultStyle for rows at an odd view index, and for negative or hidden rows
     * that map to -1.
     */
    private String                 oddRowStyle;

    /**
     * Used to convert between view and model indices and to attach and detach the header and
     * selection listeners.
     */
    private JTable                 table;

    /**
     * Last row count the table was told about; -1 means unknown, and the next getRowCount then
     * stores the script's value without firing row events. rowsUpdated with no range and
     * refreshAll reset it to -1.
     */
    private int          cachedRowCount         = -1;

    /**
     * Set while rowCountChanged fires events; recountPending records a change requested in that window.
     */
    private boolean      inChangeHandler        = false;

    /**
     * Acted on once the outer rowCountChanged finishes, by asking the script for a fresh count
     * rather than using the value the nested call carried.
     */
    private boolean      recountPending         = false;

    /**
     * When true and a count is known, getRowCount returns the cache without asking the script.
     */
    private boolean      useCachedRowCount      = false;

    /**
     * Set only when the script had a headerClicked function at construction; a function added
     * later gets no listener.
     */
    private MouseListener          headerListener         = null;
    /**
     * Set only when the script had a selectionChanged function at construction; close uses null to
     * know nothing was registered.
     */
    private ListSelectionListener  selListen              = null;

    /**
     * The listeners are set up first, then the script is stored and given this model as its model
     * property, and only then is modelOpened called, so the script's modelOpened can already reach
     * the model.
     */
    public OGScriptTableModel(JTable table, ScriptableObject scriptable) {
        this.table = table;
        // Presence is tested once here; each click looks up headerClicked again through
        // callHeaderClicked.
        if (scriptable.get("headerClicked") instanceof Function) {
            headerListener = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Object s = e.getSource();
                    // columnAtPoint gives a view column, -1 when the click misses every column;
                    // converting it means the script gets the model column even after the user
                    // drags columns around. If model column 2 was dragged to the first position, a
                    // click there reports 2.
                    if (s instanceof JTableHeader && table.getTableHeader() != null) {
                        int index = ((JTableHeader)s).columnAtPoint(e.getPoint());
                        if (index >= 0) {
                            callHeaderClicked(table.convertColumnIndexToModel(index));
                        }
                    }
                }
            };
            this.table.getTableHeader().addMouseListener(headerListener);
        }

        if (scriptable.get("selectionChanged") instanceof Function) {
            // One listener serves both the row selection model and the column selection model, so
            // it keeps the last reported model rows and columns and only calls the script when one
            // of them actually changed.
            selListen = new ListSelectionListener() {
                
                private int[] selectedRows;
                private int[] selectedCols;
                
                {
                    selectedRows = convertRows(OGScriptTableModel.this.table.getSelectedRows());
                    selectedCols = convertCols(OGScriptTableModel.this.table.getSelectedColumns());
                }
                
                // Returns a copy of the given array holding model indices; the given array keeps
                // the view indices. A null selection becomes an empty array.
                private int[] convertRows(int[] rows) {
                    if  (rows == null) {
                        return new int[0];
                    }
                    rows = rows.clone();
                    for  (int i = 0; i < rows.length; i++) {
                        rows[i] = table.convertRowIndexToModel(rows[i]);
                    }
                    return rows;
                }
                
                // Column counterpart of convertRows: returns a converted copy, or an empty array
                // for null.
                private int[] convertCols(int[] cols) {
                    if  (cols == null) {
                        return new int[0];
                    }
                    cols = cols.clone();
                    for  (int i = 0; i < cols.length; i++) {
                        cols[i] = table.convertColumnIndexToModel(cols[i]);
                    }
                    return cols;
                }
                
                
                // Element-by-element and order-sensitive: {4, 2} and {2, 4} count as different,
                // while two empty arrays count as the same.
                private boolean isSame(int[] a, int[] b) {
                    if (a.length != b.length) {
                        return false;
                    }
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] != b[i]) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Intermediate events while the user drags are skipped, so the script gets one
                    // call per finished change.
                    if (e.getValueIsAdjusting()) {
                        return;
                    } 
                    // The script receives both forms: model indices identify data rows and
                    // columns, view indices match their position on screen.
                    int[] vrows = table.getSelectedRows();
                    int[] vcols = table.getSelectedColumns();
                    int[] rows = convertRows(vrows);
                    int[] cols = convertCols(vcols);
                    // Since this listener hears both selection models, an event from either one is
                    // dropped when neither the model rows nor the model columns differ from the
                    // last report.
                    if (isSame(rows, selectedRows) && isSame(cols, selectedCols)) {
                        return;
                    }
                    // Stored before the script runs, so a selection change made inside
                    // selectionChanged is compared with this selection and not reported twice.
                    selectedRows = rows;
                    selectedCols = cols;
                    callSelectionChanged(selectedRows, selectedCols, vrows, vcols);
                }
                
            };
            // Row selection changes arrive from the table's selection model, column selection
            // changes from the column model's own selection model.
            this.table.getSelectionModel().addListSelectionListener(selListen);
            this.table.getColumnModel().getSelectionModel().addListSelectionListener(selListen);
        }

        
        this.scriptable = scriptable;
        // The script reaches this model through the property, which lets it call public methods
        // such as rowCountChanged or refreshAll.
        scriptable.put("model", scriptable, this);
        
        callModelOpened();
    }
    
    /**
     * Context handling used by every script call in this class: reuse the thread's current Rhino
     * Context if present, otherwise enter one and exit it in finally. A missing modelOpened is not
     * an error, and its return value is unwrapped but not used.
     */
    protected void callModelOpened() {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null) {
            ctx = Context.enter();
            // With primitive wrapping off, Java String, Number and Boolean values reach the script
            // as plain values rather than wrapped Java objects.
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try {
            Object v = scriptable.get("modelOpened");
            if (v instanceof Function) {
                ret = ((Function)v)
                        .call(ctx, scriptable, scriptable, new Object[]{});
                // unwrap turns a Java object that came back through Rhino's wrapper into the Java
                // object itself.
                if (ret instanceof NativeJavaObject) {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
        } catch (Exception exception) {
            LOGGER.error("Exception while invoking modelOpened().", exception);
        } finally {
            // Only a context this method entered is exited; exiting one a caller entered would
            // take it away from that caller.
            if (exitContext) {
                Context.exit();
            }
        }
    }

    /**
     * Listeners are removed only when they were registered; the model property set on the script
     * in the constructor stays in place.
     */
    @Override
    public void close() {
        if (headerListener != null && table != null && table.getTableHeader() != null) {
           table.getTableHeader().removeMouseListener(headerListener);
        }
        if (selListen != null && table != null) {
            table.getSelectionModel().removeListSelectionListener(selListen);
            table.getColumnModel().getSelectionModel().removeListSelectionListener(selListen);
        }
        callModelClosed();
    }

    /**
     * Same context handling as callModelOpened; modelClosed gets no arguments and its result is
     * ignored.
     */
    protected void callModelClosed()
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("modelClosed");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking modelClosed().", exception);
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Calls selectionChanged(rows, cols, vrows, vcols), the first two in model indices and the
     * last two in view indices; the Java int arrays are passed as they are, with no conversion to
     * script arrays here.
     */
    protected void callSelectionChanged(int[] rows, int[] cols, int[] vrows, int[] vcols) {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null) {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try {
            Object v = scriptable.get("selectionChanged");
            if (v instanceof Function) {
                ret = ((Function)v)
                        .call(ctx, scriptable, scriptable, 
                                new Object[]{rows, cols, vrows, vcols});
                if (ret instanceof NativeJavaObject) {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
        } catch (Exception exception) {
            LOGGER.error("Exception while invoking selectionChanged().", exception);
        } finally {
            if (exitContext) {
                Context.exit();
            }
        }
    }

    /**
     * Receives a model column index, which reaches the script as a number.
     */
    protected void callHeaderClicked(int column) {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null) {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try {
            Object v = scriptable.get("headerClicked");
            if (v instanceof Function) {
                ret = ((Function)v)
                        .call(ctx, scriptable, scriptable, new Object[]{column});
                if (ret instanceof NativeJavaObject) {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
        } catch (Exception exception) {
            LOGGER.error("Exception while invoking headerClicked().", exception);
        } finally {
            if (exitContext) {
                Context.exit();
            }
        }
    }

    
    /**
     * Only a Boolean true makes the table sortable; a missing function, any other result such as 1
     * or "true", or an exception gives false.
     */
    public boolean isSortable() {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null) {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try {
            Object v = scriptable.get("isSortable");
            if (v instanceof Function) {
                ret = ((Function) v)
                        .call(ctx, scriptable, scriptable, new Object[] {});
                if (ret instanceof NativeJavaObject) {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            } else {
                return false;
            }
            if (!(ret instanceof Boolean)) {
                return false;
            }
            return Boolean.TRUE.equals(ret);
        } catch (Exception exception) {
            LOGGER.error("Exception while invoking isSortable().", exception);
            return false;
        } finally {
            if (exitContext) {
                Context.exit();
            }
        }
    }

    /**
     * Three outcomes: no getCompareFunction or a result of "DEFAULT" gives the standard
     * StringNumberComparator, a returned script function is wrapped in a Comparator, and any other
     * result, null included, or an exception gives null.
     */
    public Comparator<?> getColumnComparator(final int colIndex)
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getCompareFunction");
            if (v instanceof Function)
            {
                // colIndex is the column number as the caller passed it; the script decides per
                // column which function to return.
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {colIndex});
                if (ret instanceof Function)
                {
                    // The function is captured once; each comparison later calls it through
                    // runCompareFunction, which handles its own context because comparisons run
                    // whenever sorting happens, after this call has exited.
                    final Function finalFunc = (Function) ret;
                    return new Comparator<Object>()
                    {
                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            return runCompareFunction(colIndex,o1, o2, finalFunc);
                        }

                    };
                }
                else
                {
                    if (ret instanceof NativeJavaObject)
                    {
                        ret = ((NativeJavaObject) ret).unwrap();
                    }
                    if (ret != null && "DEFAULT".equals(ret))
                    {
                        return StringNumberComparator.getDefault();
                    }
                    else {
                        return null;
                    }
                }
            }
            else
            {
                // Having no getCompareFunction at all selects the standard comparator, while a
                // function that returns null selects none.
                return StringNumberComparator.getDefault();
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getCompareFunction().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Calls the script's compare function with both values in string form, null staying null, plus
     * the column, and truncates a Number result to int: 0.7 becomes 0, meaning equal, and -1.5
     * becomes -1. A null function, a non-number result or an exception also give 0, so that pair
     * is treated as equal.
     */
    private int runCompareFunction(int column, Object o1, Object o2, Function func)
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Function f = null;
            if (func instanceof Function)
            {
                f = func;
            }
            else
            {
                return 0;
            }

            ret = f.call(ctx, scriptable, scriptable, new Object[] {o1 != null ? o1.toString() : null, o2 != null ? o2.toString() : o2, column});
            if (ret instanceof NativeJavaObject)
            {
                ret = ((NativeJavaObject) ret).unwrap();
            }
            if (!(ret instanceof Number))
            {
                return 0;
            }
            return ((Number) ret).intValue();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while running compare function.", exception);
            return 0;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Null means the script gives no height for this row: missing function, non-number result or
     * exception. A number is truncated, so 20.9 gives 20.
     */
    public Integer getRowHeight(int row)
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getRowHeight");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {row});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return null;
            }
            if (!(ret instanceof Number))
            {
                return null;
            }
            return ((Number) ret).intValue();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getRowHeight().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Table-wide counterpart of getRowHeight(int), backed by the script's getDefaultRowHeight,
     * with the same null cases and truncation.
     */
    public Integer getRowHeight()
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getDefaultRowHeight");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return null;
            }
            if (!(ret instanceof Number))
            {
                return null;
            }
            return ((Number) ret).intValue();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getDefaultRowHeight().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Asks the script on every call unless useCachedRowCount is set and a count is known. The
     * first answer is only stored. Later, on the event dispatch thread, a different answer goes
     * through rowCountChanged so the table gets insert or delete events: cached 5 and a script
     * count of 8 fire rowsInserted(5, 7) before 8 is returned. Off that thread the new count is
     * returned but the cache is left unchanged.
     */
    public int getRowCount() 
    {
        final int oldRowCount = cachedRowCount;
        if (oldRowCount >= 0 && useCachedRowCount) {
            // Only query row count explicitly the first time.
            return oldRowCount;
        }
        final int newRowCount = privateGetRowCount();
        if (oldRowCount < 0) {
            cachedRowCount = newRowCount;
        } else if (SwingUtilities.isEventDispatchThread() && oldRowCount >= 0) {
            if (oldRowCount != newRowCount) {
                // If on event dispatch thread, notify changes
                rowCountChanged(newRowCount);                
            }
        }
        return newRowCount;
    }
    
    /**
     * When true, once a count is known only rowCountChanged, rowsUpdated with no range and
     * refreshAll change the count the table sees.
     */
    public void setUseCachedRowCount(boolean use) {
        this.useCachedRowCount = use;
    }
    
    /**
     * Raw query of the script's getRowCount with no cache and no events; 0 for a missing function,
     * a non-number result or an exception, so a failing script shows an empty table.
     */
    private int privateGetRowCount()
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getRowCount");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return 0;
            }
            if (!(ret instanceof Number))
            {
                return 0;
            }
            return ((Number) ret).intValue();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getRowCount().", exception);
            return 0;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

 
    /**
     * Asked on every call with no cache; 0 for a missing function, a non-number result or an
     * exception. Among the events this class fires, only refreshAll's structure change reports a
     * different column count.
     */
    public int getColumnCount() 
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getColumnCount");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return 0;
            }
            if (!(ret instanceof Number))
            {
                return 0;
            }
            return ((Number) ret).intValue();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getColumnCount().", exception);
            return 0;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Only a Boolean true shows the row header; every other case, exceptions included, gives
     * false.
     */
    public boolean isRowHeaderVisible()
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("isRowHeaderVisible");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return false;
            }
            if (!(ret instanceof Boolean))
            {
                return false;
            }
            return Boolean.TRUE.equals(ret);
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking isRowHeaderVisible().", exception);
            return false;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Null when the script has no getHeaderWidth, returns a non-number or throws; numbers are
     * truncated to int.
     */
    public Integer getHeaderWidth()
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getHeaderWidth");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return null;
            }
            if (!(ret instanceof Number))
            {
                return null;
            }
            return ((Number) ret).intValue();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getHeaderWidth().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * A non-null result of any type is returned in string form; null for a missing function, a
     * null result or an exception.
     */
    public String getRowHeader(int rowIndex)
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getRowHeader");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {rowIndex});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return null;
            }
            if (ret == null)
            {
                return null;
            }
            return ret.toString();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getRowHeader().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }


    /**
     * Every non-null value is turned into its string form, so the table only ever receives a
     * String or null from this model.
     */
    public Object getValueAt(int rowIndex, int columnIndex) 
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getValueAt");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {rowIndex, columnIndex});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return null;
            }
            if (ret == null)
            {
                return null;
            }
            return ret.toString();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getValueAt().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }
    
    /**
     * Builds a script array from the row sorter's keys, one object per key with column, a model
     * index as RowSorter keeps it, and sort set to 1 for ascending, -1 for descending and 0 for
     * unsorted. Keys (2, DESCENDING) then (0, ASCENDING) give [{column: 2, sort: -1}, {column: 0,
     * sort: 1}]. The table must have a row sorter.
     */
    public NativeArray getSortOrder()
    {
        final List<? extends RowSorter.SortKey> sortkeys = table.getRowSorter().getSortKeys();
        NativeArray na = new NativeArray(sortkeys.size());
        int i = 0;
        for (RowSorter.SortKey sk : sortkeys)
        {
            NativeObject no = new NativeObject();
            no.put("column", no, sk.getColumn());
            if (sk.getSortOrder() ==  SortOrder.UNSORTED)
            {
                no.put("sort", no, 0);
            }
            else if (sk.getSortOrder() == SortOrder.ASCENDING)
            {
                no.put("sort", no, 1);
            }
            else if (sk.getSortOrder() == SortOrder.DESCENDING)
            {
                no.put("sort", no, -1);
            }
            na.put(i, na, no);
            i++;
        }
        return na;
    }

    /**
     * A Number result comes back as an int, 3.0 giving 3, and anything else as its string form, so
     * callers receive an Integer, a String or null.
     */
    public Object getWidgetHintFor(int row, int col)
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getWidgetHint");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {row, col});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return null;
            }
            if (ret instanceof Number)
            {
                return ((Number) ret).intValue();
            }
            else 
            {
                if (ret == null)
                {
                    return null;
                }
                return ret.toString();
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getWidgetHint().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * 0 covers a missing function, a non-number result and an exception, the same value a script
     * returns for index 0.
     */
    public int getParamIndex(final int rowIndex, final int columnIndex) 
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getParamIndex");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {rowIndex, columnIndex});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return 0;
            }
            if (!(ret instanceof Number))
            {
                return 0;
            }
            return ((Number) ret).intValue();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getParamIndex().", exception);
            return 0;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Falls back to AbstractTableModel's spreadsheet-style name, column 0 giving A and column 26
     * giving AA, when the script has no getColumnID, returns null or throws.
     */
    public String getColumnID(final int column) 
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            Object v = scriptable.get("getColumnID");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {column});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
                // A null result falls through to the fallback after the finally block has exited
                // the context.
                if (ret != null)
                {
                    return ret.toString();
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getColumnID().", exception);
            return super.getColumnName(column);
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
        return super.getColumnName(column);
    }

    /**
     * Header text comes from the script's getColumnName, with the same spreadsheet-style fallback
     * as getColumnID for a missing function, a null result or an exception.
     */
    @Override
    public String getColumnName(final int column) 
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            final Object v = scriptable.get("getColumnName");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {column});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
                if (ret != null)
                {
                    return ret.toString();
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getColumnName().", exception);
            return super.getColumnName(column);
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
        return super.getColumnName(column);
    }

    /**
     * A non-null script result is converted by OIDUtils.getFrom; isCellEditable uses this method
     * when neither the script nor the caller decides editability.
     */
    public ObjectID getOid(int rowIndex, int columnIndex)
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            final Object v = scriptable.get("getParamOid");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {rowIndex, columnIndex});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return null;
            }
            if (ret == null)
            {
                return null;
            }
            return OIDUtils.getFrom(ret);
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getParamOid().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }
    
    /**
     * rowUpdated(null) reaches rowsUpdated with both ends null and so reports a full data change.
     */
    public void rowUpdated(final Integer row) {
        rowsUpdated(row, row);
    }

    /**
     * Calls from any thread are re-posted to the event dispatch thread, where the table events are
     * fired. One missing end takes the other's value, so rowsUpdated(null, 4) updates row 4 only;
     * with both missing the whole table is reported changed and the cached count reset.
     */
    public void rowsUpdated(final Integer fs, final Integer fe) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The boxed arguments are kept as they were, so the null cases below still
                    // apply when the call is replayed.
                    rowsUpdated(fs, fe);
                }
            });
            return;
        }
        Integer start = fs;
        Integer end = fe;
            if (start == null) {
                start = end;
            } else if (end == null) {
                end = start;
            }
        if (start == null && end == null) {
            // Reset before firing so a listener that asks for the row count has the script's value
            // stored as new, not compared with the old count.
            cachedRowCount = -1;
            fireTableDataChanged();
        } else {
           fireTableRowsUpdated(start, end);
        }
    }

    /**
     * Re-posted to the event dispatch thread when called elsewhere; the indices are model indices
     * and are passed on unchanged.
     */
    public void cellUpdated(final int row, final int col) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    cellUpdated(row, col);
                }
            });
            return;
        }
        fireTableCellUpdated(row, col);
    }
    
    /**
     * Queries the script directly, regardless of useCachedRowCount, and hands the count to
     * rowCountChanged(int).
     */
    public void rowCountChanged() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    rowCountChanged();
                }
            });
            return;
        }
        rowCountChanged(privateGetRowCount());
    }

    /**
     * Off the event dispatch thread the argument is not kept: the re-posted call is the
     * no-argument form, which asks the script again once on that thread.
     */
    public void rowCountChanged(int r) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    rowCountChanged();
                }
            });
            return;
        }
        // Reentrancy guard. Firing insert or delete events reaches listeners that may call
        // getRowCount, which can call back here. A nested call only sets recountPending and returns, so
        // events never interleave with a half-updated cache.
        if (inChangeHandler) {
            recountPending = true;
            return;
        }
        // Set before the try so any nested call made while the events below fire sees it; finally
        // clears it even when a listener throws.
        inChangeHandler = true;
        try {
            final int last = cachedRowCount;
            cachedRowCount = r;
            
            // The cache is updated before firing so listeners that ask for the row count see the
            // new value. For example, last 5 and r 8 fire rowsInserted(5, 7), last 5 and r 3 fire
            // rowsDeleted(3, 4), and equal counts fire nothing. An unknown count (-1) fires
            // nothing, as in getRowCount: the full change that reset it told the table already.
            if (last >= 0 && last < r) {
                fireTableRowsInserted(last, r - 1);
            } else if (last > r) {
                fireTableRowsDeleted(r, last - 1);
            }
        } finally {
            inChangeHandler = false;
        }
        // Runs after the guard is cleared, so the follow-up is handled as a normal call, and it
        // asks the script again rather than using the count that arrived during the events.
        if (recountPending) {
            recountPending = false;
            rowCountChanged();
        }
    }

    /**
     * Resets the count cache and fires a structure change, which reports that columns as well as
     * rows may differ; the next getRowCount then stores the script's count without row events.
     */
    public void refreshAll()
    {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshAll();
                }
            });
            return;
        }
        cachedRowCount = -1;
        fireTableStructureChanged();
    }

    public String getEvenRowStyle()
    {
        return evenRowStyle;
    }

    public void setEvenRowStyle(String evenRowStyle)
    {
        this.evenRowStyle = evenRowStyle;
    }

    public String getOddRowStyle()
    {
        return oddRowStyle;
    }

    public void setOddRowStyle(String oddRowStyle)
    {
        this.oddRowStyle = oddRowStyle;
    }
    
    /**
     * Striping follows the visible order: after sorting, a model row shown at view row 0 gets the
     * even style. A row mapped to -1 gets the odd style, since -1 % 2 is -1 in Java.
     */
    public String getDefaultStyle(int row) {
        row = getViewRow(row);
        if (row % 2 == 0)
        {
            return getEvenRowStyle();
        }
        else
        {
            return getOddRowStyle();
        }
    }
    
    /**
     * Negative rows and a null table pass through unchanged; JTable returns -1 for a model row
     * that a filter hides.
     */
    public int getViewRow(int row) {
        if (row < 0 || table == null) {
            return row;
        }
        return this.table.convertRowIndexToView(row);
    }
    
    /**
     * Unlike getViewRow there is no guard here; JTable returns -1 for a model column that is not
     * shown.
     */
    public int getViewColumn(int modelColumnIndex) {
        return this.table.convertColumnIndexToView(modelColumnIndex);
    }

    /**
     * Script style for one cell in string form; null for a missing function, a null result or an
     * exception.
     */
    public String getCellStyle(final int rowIndex, final int columnIndex)
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            final Object v = scriptable.get("getCellStyle");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {rowIndex, columnIndex});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return null;
            }
            if (ret == null)
            {
                return null;
            }
            return ret.toString();
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking getCellStyle().", exception);
            return null;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * The JTable form has no default, so the script or the presence of an oid decides.
     */
    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) 
    {
        return isCellEditable(rowIndex, columnIndex, null);
    }

    /**
     * Order of decision: a non-null script answer wins, otherwise a given defaultState, otherwise
     * whether getOid finds an oid for the cell.
     */
    public boolean isCellEditable(final int rowIndex, final int columnIndex, final Boolean defaultState)
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            final Object v = scriptable.get("isCellEditable");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {rowIndex, columnIndex});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
                if (ret != null) 
                {
                    // Only Boolean true counts here: a script answer of false, 0 or "yes" makes
                    // the cell read-only without consulting defaultState.
                    return Boolean.TRUE.equals(ret);
                }
            }
        }
        catch (Exception exception)
        {
            // On an exception defaultState decides, and a null default means not editable; the oid
            // check below is skipped.
            LOGGER.error("Exception while invoking isCellEditable().", exception);
            return Boolean.TRUE.equals(defaultState);
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
        // Reached when there is no function or it returned null. With no default the cell is
        // editable exactly when getOid yields an oid, which means a second script call.
        if (defaultState == null)
        {
            return (this.getOid(rowIndex, columnIndex) == null) ? false : true;
        }
        else
        {
            return defaultState;
        }
    }

    /**
     * The script gets the value first, then row and column.
     */
    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) 
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            final Object v = scriptable.get("setValueAt");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {aValue, rowIndex, columnIndex});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
                if (Boolean.TRUE.equals(ret))
                {
                    // Fired only when the script answers Boolean true; any other answer fires no
                    // event for the cell. JTable passes model indices to setValueAt, and this
                    // event uses them as they came.
                    fireTableCellUpdated(rowIndex, columnIndex);
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking setValueAt().", exception);
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Returns true only when the script reports success with Boolean true. The update event then
     * spans every row between the two, so swapRows(7, 2) reports rows 2 to 7 as updated although
     * only two changed.
     */
    public boolean swapRows(final int row1, final int row2) 
    {
        Object ret;
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }

        try
        {
            final Object v = scriptable.get("swapRows");
            if (v instanceof Function)
            {
                ret = ((Function) v).call(ctx, scriptable, scriptable, new Object[] {row1, row2});
                if (ret instanceof NativeJavaObject)
                {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
            }
            else
            {
                return false;
            }
            if (!Boolean.TRUE.equals(ret))
            {
                return false;
            }
            fireTableRowsUpdated(Math.min(row1,  row2), Math.max(row1,  row2));
        }
        catch (Exception exception)
        {
            LOGGER.error("Exception while invoking swapRows().", exception);
            return false;
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
        return true;
    }
   
}
