/*
 * Shows a modal tree of the params of the product root nearest to the given context, with a search
 * field that filters the tree as the user types. The tree model is built from that root. The
 * dialog repeats until a param node is selected or the user cancels, and the model is closed on
 * every exit path, including exceptions.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.MultiParamTreeModel;
import com.tallarix.gear.param.BasicParamInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javafx.util.Pair;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

/**
 * Modal picker of one param (and element, for arrays) of a context's device, with a search field.
 */
public class ParamChooser {

    /** Returns the chosen param and element index (-1 for the whole param), or null on cancel. */
    public static Pair<BasicParamInfo, Integer> choose(Component parent, IStyledElementContext<?> ctx, String title) {
        IProductRootContext<?> root = new DeviceContextMatcher().getNearestRoot(ctx);
        // With no device root above the context there is nothing to choose, and callers see the
        // same null as a cancel.
        if (root == null)
            return null;
        final MultiParamTreeModel model = new MultiParamTreeModel();
        final JTextField search = new JTextField();
        try {
            model.addParamTreeModel(root);
            JTree tree = new JTree(model);
            tree.setRootVisible(false);
            // getRowCount grows as rows expand, so this loop also opens the rows uncovered by
            // earlier expansions, leaving the whole tree expanded.
            for (int i = 0; i < tree.getRowCount(); i++)
                tree.expandRow(i);
            search.getDocument().addDocumentListener(new DocumentListener() {
                // One filter instance reads the field's live text each time it is asked, so the
                // same instance can be reinstalled on every edit.
                final TextBasedBasicParamFilter filter = new TextBasedBasicParamFilter() {
                    public String getFilterText() {
                        return search.getText();
                    }
                };

                public void insertUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }

                // Every insert, remove or attribute change reinstalls the filter so the model
                // re-filters with the current text, then expands row 0 again.
                public void changedUpdate(DocumentEvent e) {
                    model.setFilter(filter);
                    tree.expandRow(0);
                }
            });
            JScrollPane scroll = new JScrollPane(tree);
            scroll.setPreferredSize(new Dimension(400, 400));
            JPanel panel = new JPanel(new BorderLayout(4, 4));
            panel.add(search, BorderLayout.NORTH);
            panel.add(scroll, BorderLayout.CENTER);
            while (JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                TreePath path = tree.getSelectionPath();
                // No selection, or a selection that is not a param node, gives null, and the user
                // is asked again.
                BasicParamInfo info = model.getBasicParamInfo(path);
                if (info != null)
                    return new Pair<>(info, model.getParameterIndex(path));
                JOptionPane.showMessageDialog(parent, "Please select a parameter.", title, JOptionPane.WARNING_MESSAGE);
            }
            return null;
        } finally {
            // Runs whether the user chose, cancelled or an exception escaped.
            model.close();
        }
    }
}
