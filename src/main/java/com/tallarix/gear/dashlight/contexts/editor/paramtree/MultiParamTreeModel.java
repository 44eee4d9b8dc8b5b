/*
 * Serves a Swing tree over the params of several product-root contexts. Nodes come in four levels:
 * the root string, one ContextNode per added context, a ParamNode per accepted param, and for
 * array params a ParamNode per element. Each ContextNode listens to its device and reloads its
 * list on the event thread when the device changes; setFilter reloads every context at once. Each
 * of these changes fires one structure change from the root. close removes the device listeners
 * and drops all contexts.
 */
package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.editor.AbstractBasicParamFilter;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * One tree over the params of several product-root contexts: root, one node per context, its
 * params, and for array params one node per element. A context's branch is rebuilt when its
 * device changes; close() detaches from the devices.
 */
public class MultiParamTreeModel implements TreeModel, IMustBeClosed {
    /**
     * children compares nodes to this string by identity, so only this exact instance counts as
     * the root.
     */
    private final String root = "Parameters";
    private final List<ContextNode> contexts = new ArrayList<>();
    /**
     * Copy-on-write lets listeners be added or removed while an event is being delivered.
     */
    private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null shows every param; each ContextNode.load reads it.
     */
    private AbstractBasicParamFilter filter;

    /** A node for one param (index < 0) or one element of an array param. */
    private static class ParamNode {
        final BasicParamInfo info;
        /**
         * -1 marks a whole-param node; 0 and above mark the element at that index.
         */
        final int index;
        final List<ParamNode> elements = new ArrayList<>();

        ParamNode(BasicParamInfo info, int index) {
            this.info = info;
            this.index = index;
        }

        @Override
        public String toString() {
            // Element nodes read like "Name [2]" and param nodes like "Name (oid)".
            return (index >= 0) ? info.getName() + " [" + index + "]" : info.getName() + " (" + info.getOid() + ")";
        }
    }

    /**
     * An inner class, so load can read the outer filter and deviceChanged can fire the outer
     * listeners.
     */
    private class ContextNode implements DeviceListener2 {
        final IProductRootContext<?> context;
        final Device device;
        final List<ParamNode> params = new ArrayList<>();

        ContextNode(IProductRootContext<?> context) {
            this.context = context;
            // The device may be null. The node then gets no change events, and its label falls
            // back to the context ID.
            this.device = DefaultParamSource.getParamSource().getDevice(context);
            if (device != null)
                device.addDeviceListener(this);
            // Loading in the constructor means a context's params are present as soon as
            // addParamTreeModel adds it.
            load();
        }

        void load() {
            params.clear();
            // A null OID array leaves this context's branch empty.
            ObjectID[] oids = DefaultParamSource.getParamSource().getAllOIDs(context);
            for (int i = 0; (oids != null) && (i < oids.length); i++) {
                BasicParamInfo info = DefaultParamSource.getParamSource().getBasicParamInfo(context, oids[i]);
                // A param is skipped when it has no info. It is also skipped when a filter that
                // does not accept all params includes neither its OID nor the individual param.
                if ((info == null) || ((filter != null) && !filter.acceptsAllParams()
                                       && !(filter.includeOID(oids[i]) || filter.includeIndividualParameter(info))))
                    continue;
                ParamNode node = new ParamNode(info, -1);
                Param<?> p = DefaultParamSource.getParamSource().getParam(context, oids[i]);
                // Element children are added only for array params whose Param is found. An array
                // with zero elements therefore stays a leaf.
                for (int e = 0; (p != null) && p.isArrayParameter() && (e < p.getElementCount()); e++)
                    node.elements.add(new ParamNode(info, e));
                params.add(node);
            }
        }

        public void deviceChanged(Device d) {
            // The reload and the tree event both run later on the event thread, so the list is
            // rebuilt on the same thread that reports the change.
            SwingUtilities.invokeLater(() -> {
                load();
                fireStructureChanged();
            });
        }

        public void statusChanged(Device d) {
        }

        public void deviceClosed(Device d) {
        }

        public void propertyUpdated(String name, Object oldValue, Object newValue) {
        }

        @Override
        public String toString() {
            return (device != null) ? device.getDeviceName() : String.valueOf(context.getContextID());
        }
    }

    /**
     * Each call adds a new branch, even for a context that was already added.
     */
    public void addParamTreeModel(IProductRootContext context) {
        contexts.add(new ContextNode(context));
        fireStructureChanged();
    }

    /** Shows only the params the filter includes (all params for null). */
    public void setFilter(AbstractBasicParamFilter filter) {
        this.filter = filter;
        // Unlike device changes, this reloads at once on the calling thread.
        for (ContextNode c : contexts)
            c.load();
        fireStructureChanged();
    }

    public BasicParamInfo getBasicParamInfo(TreePath path) {
        Object last = (path == null) ? null : path.getLastPathComponent();
        // Returns the shared info for both param and element nodes. It returns null for a null
        // path, the root or a context node.
        return (last instanceof ParamNode) ? ((ParamNode) last).info : null;
    }

    /** The element index of an element node; -1 for a param node or anything else. */
    public int getParameterIndex(TreePath path) {
        Object last = (path == null) ? null : path.getLastPathComponent();
        return (last instanceof ParamNode) ? ((ParamNode) last).index : -1;
    }

    public void close() {
        // Only contexts with a device had a listener to remove. No tree event is fired here,
        // although the context list is emptied.
        for (ContextNode c : contexts)
            if (c.device != null)
                c.device.removeDeviceListener(c);
        contexts.clear();
    }

    /**
     * The root maps to the context list and a ContextNode to its params. Any other node is cast to
     * ParamNode and gives its elements.
     */
    private List<?> children(Object node) {
        if (node == root)
            return contexts;
        if (node instanceof ContextNode)
            return ((ContextNode) node).params;
        return ((ParamNode) node).elements;
    }

    private void fireStructureChanged() {
        // The path holds only the root, so listeners rebuild the whole tree.
        TreeModelEvent e = new TreeModelEvent(this, new Object[] {root});
        for (TreeModelListener l : listeners)
            l.treeStructureChanged(e);
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    public boolean isLeaf(Object node) {
        // The root and context nodes never count as leaves, even with no children.
        return (node instanceof ParamNode) && ((ParamNode) node).elements.isEmpty();
    }

    /**
     * Edits made through the tree are ignored.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        return children(parent).indexOf(child);
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }
}
