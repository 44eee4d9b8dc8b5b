package com.tallarix.swingbean.tree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTree that, when its model reports a structure change, restores the selection and/or the
 * expanded rows, matching nodes by their text along the path.
 */
public class RestoringJTree extends JTree {
    private final boolean restoreSelection, restoreExpansion;
    private final TreeModelListener restorer = new TreeModelListener() {
        public void treeStructureChanged(TreeModelEvent e) {
            TreeModel model = getModel();
            List<String> expanded = new ArrayList<>();
            Enumeration<TreePath> en = getExpandedDescendants(new TreePath(model.getRoot()));
            while (restoreExpansion && (en != null) && en.hasMoreElements())
                expanded.add(en.nextElement().toString());
            TreePath sel = restoreSelection ? getSelectionPath() : null;
            // Runs after the tree has processed the change itself.
            SwingUtilities.invokeLater(() -> {
                for (String p : expanded) {
                    TreePath found = find(p);
                    if (found != null)
                        expandPath(found);
                }
                TreePath found = (sel == null) ? null : find(sel.toString());
                if (found != null)
                    setSelectionPath(found);
            });
        }

        public void treeNodesChanged(TreeModelEvent e) {
        }

        public void treeNodesInserted(TreeModelEvent e) {
        }

        public void treeNodesRemoved(TreeModelEvent e) {
        }
    };

    public RestoringJTree(TreeModel model, boolean restoreSelection, boolean restoreExpansion) {
        super(model);
        this.restoreSelection = restoreSelection;
        this.restoreExpansion = restoreExpansion;
        model.addTreeModelListener(restorer);
    }

    @Override
    public void setModel(TreeModel newModel) {
        // Called by the JTree constructor before the listener field exists.
        if ((restorer != null) && (getModel() != null))
            getModel().removeTreeModelListener(restorer);
        super.setModel(newModel);
        if ((restorer != null) && (newModel != null))
            newModel.addTreeModelListener(restorer);
    }

    /** The path in the current model whose text equals the given path text, or null. */
    private TreePath find(String pathText) {
        return find(new TreePath(getModel().getRoot()), pathText);
    }

    private TreePath find(TreePath path, String pathText) {
        String text = path.toString();
        if (text.equals(pathText))
            return path;
        if (!pathText.startsWith(text.substring(0, text.length() - 1)))
            return null;
        Object node = path.getLastPathComponent();
        for (int i = 0; i < getModel().getChildCount(node); i++) {
            TreePath found = find(path.pathByAddingChild(getModel().getChild(node, i)), pathText);
            if (found != null)
                return found;
        }
        return null;
    }
}
