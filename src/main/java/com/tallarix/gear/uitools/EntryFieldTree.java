/*
 * Builds a JTree of NamedChoice nodes through the base class's initLevel, which fills model and
 * pairs. pairs is keyed by value string and links each choice to its node. Selecting a node
 * reports its choice through userChanged, and updateControls selects and scrolls to the node of
 * the current value. Expansions are recorded in a static map keyed by view id, so a new instance
 * with the same id reopens the same nodes. The updating flag stops recording while build replaces
 * the model. updateChoices rebuilds later on the event thread and then applies the current value
 * again.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.Component;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree of choices: the number of leading '-', '*', '+' in a choice name is its depth. Selecting a
 * node selects its choice. Expanded nodes are remembered per view id across rebuilds of the view.
 */
public class EntryFieldTree extends EntryFieldAbstractTree implements ICanUpdateChoices {
    /** Value strings of the expanded nodes, per view id. */
    private static final Map<String, Set<String>> EXPANDED = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Shared by every tree instance; inner sets come from ConcurrentHashMap.newKeySet.
     */
    protected final JTree tree;
    private final JScrollPane scroll;
    private final boolean touch, expandAll;
    private final String viewId;
    private NamedChoice[] choices;

    /** @param expandAll open every node when built */
    public static EntryField<Integer> createIntTree(String viewId, NamedChoice[] choices, int value, GenericControlFormatter<Component> cf,
            boolean expandAll) {
        return new EntryFieldIntToNamedChoice(value,
                new EntryFieldTree(viewId, choices, new NamedChoice(value, String.valueOf(value)), cf, expandAll, false));
    }

    protected EntryFieldTree(String viewId, NamedChoice[] choices, NamedChoice value, GenericControlFormatter<Component> cf,
            boolean expandAll, boolean touch) {
        this.cf = cf;
        this.viewId = viewId;
        this.touch = touch;
        this.expandAll = expandAll;
        tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
        // The root is hidden and root handles are shown, so top-level choices look like roots that
        // can be opened.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTreeCellRendererComponent(JTree t, Object v, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
                JLabel l = (JLabel) super.getTreeCellRendererComponent(t, v, sel, exp, leaf, row, focus);
                Object o = ((DefaultMutableTreeNode) v).getUserObject();
                // Selected rows keep the renderer's selection colours, so format info is applied
                // only to unselected rows.
                if (o instanceof ValueTreePair && !sel) {
                    cf.formatControl(((ValueTreePair) o).getName(), l);
                }
                return l;
            }
        });
        if (touch) {
            // Touch rows are twice the default height, and at least 32 pixels; a toggle click
            // count of 1 opens or closes a node with one click.
            tree.setRowHeight(Math.max(32, tree.getRowHeight() * 2));
            tree.setToggleClickCount(1);
        }
        tree.addTreeSelectionListener(e -> {
            TreePath p = tree.getSelectionPath();
            Object o = p == null ? null : ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
            // A cleared selection, or a node without a ValueTreePair, leaves the value unchanged.
            if (o instanceof ValueTreePair) {
                userChanged(((ValueTreePair) o).getChoice());
            }
        });
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent e) {
                remember(e, true);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent e) {
                remember(e, false);
            }
        });
        scroll = new JScrollPane(tree);
        // The tree is built before setValue so pairs already holds the nodes when the value is
        // shown. Expansions done during build are not recorded because build sets updating.
        build(choices);
        setEditable(true);
        setValue(value);
    }

    private void remember(TreeExpansionEvent e, boolean open) {
        Object o = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
        // Nothing is recorded without a view id or while a build is in progress.
        if (viewId != null && !updating && o instanceof ValueTreePair) {
            Set<String> set = EXPANDED.computeIfAbsent(viewId, k -> ConcurrentHashMap.newKeySet());
            if (open) {
                set.add(((ValueTreePair) o).getChoice().getValueString());
            } else {
                set.remove(((ValueTreePair) o).getChoice().getValueString());
            }
        }
    }

    private void build(NamedChoice[] newChoices) {
        // The previous flag is saved and restored rather than cleared, so a build inside another
        // update leaves updating set.
        boolean was = updating;
        updating = true;
        choices = newChoices;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        model = new DefaultTreeModel(root);
        pairs.clear();
        initLevel(root, choices, 0, 0, touch);
        tree.setModel(model);
        Set<String> open = viewId != null ? EXPANDED.get(viewId) : null;
        for (ValueTreePair vtp : pairs.values()) {
            // Read as expandAll || (open != null && contains). Leaves are never expanded; other
            // nodes open when expandAll is set or when their value string was remembered for this
            // view.
            if (!vtp.getNode().isLeaf() && (expandAll || open != null && open.contains(vtp.getChoice().getValueString()))) {
                tree.expandPath(new TreePath(vtp.getNode().getPath()));
            }
        }
        updating = was;
    }

    @Override
    public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
        // The method always returns true at once. The rebuild runs later on the event thread, and
        // then the current value is applied again so the selection points at a node of the new
        // model.
        SwingUtilities.invokeLater(() -> {
            build(newChoices);
            setValue(getValue(), true, false);
        });
        return true;
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        tree.setEnabled(editable);
    }

    @Override
    public JComponent getControl() {
        return scroll;
    }

    @Override
    public JComponent getEditingControl() {
        return tree;
    }

    @Override
    public void updateControls() {
        ValueTreePair vtp = getValue() == null ? null : pairs.get(getValue().getValueString());
        // A value whose string is not in pairs, such as one dropped by updateChoices, clears the
        // selection.
        if (vtp == null) {
            tree.clearSelection();
        } else {
            TreePath p = new TreePath(vtp.getNode().getPath());
            tree.setSelectionPath(p);
            tree.scrollPathToVisible(p);
        }
    }

    @Override
    public String getSetting() {
        // Without a value, the setting is "0".
        return getValue() == null ? "0" : getValue().getValueString();
    }
}
