/*
 * Builds a Swing panel that shows the parameters of the given product root contexts as one tree,
 * with two radio items above it choosing between set and get snippets. Dragging a tree node runs
 * the custom transfer handler, which turns the selected path into an ogScript call string and
 * reads the radio state at drag time. The tree model is shared by the tree and the handler and is
 * released through close, after which the field is null.
 */
package com.tallarix.gear.ogscript;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.MultiParamTreeModel;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.swingbean.dnd.ListTransferHandler;
import com.tallarix.swingbean.tree.RestoringJTree;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ScriptPaletteParamPanel extends JPanel implements IMustBeClosed {

    private MultiParamTreeModel model;

    public ScriptPaletteParamPanel(List<IProductRootContext> contexts) {
        super(new BorderLayout());

        final JRadioButtonMenuItem setValue = new JRadioButtonMenuItem("Set Value");
        final JRadioButtonMenuItem getValue = new JRadioButtonMenuItem("Get Value");
        ButtonGroup bg = new ButtonGroup();
        bg.add(setValue);
        bg.add(getValue);

        JPanel buttonPanel = new JPanel(new GridLayout(0, 1));
        buttonPanel.add(setValue);
        buttonPanel.add(getValue);
        // Set Value starts selected, so drags produce params.setValue snippets until Get Value is
        // chosen.
        setValue.setSelected(true);
        add(buttonPanel, BorderLayout.NORTH);

        model = new MultiParamTreeModel();
        // Each context adds its own subtree; an empty list leaves the tree with no products.
        for (IProductRootContext context : contexts) {
            model.addParamTreeModel(context);
        }

        // Parameter tree; dragging a node produces an ogScript get/set call
        final JTree tree = new RestoringJTree(model, false, true);
        tree.setModel(model);
        tree.setRootVisible(false);
        tree.setDragEnabled(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setTransferHandler(new ListTransferHandler() {
            @Override
            protected String objectToString(Object obj) {
                // The string comes from the tree's current selection, not from obj;
                // single-selection mode keeps that to one path.
                TreePath path = tree.getSelectionPath();
                BasicParamInfo bpi = model.getBasicParamInfo(path);
                // Negative indexes are clamped to 0, so a path reporting -1 still yields ", 0" in
                // the snippet.
                int index = Math.max(0, model.getParameterIndex(path));
                return paramToOGScriptString(bpi, index);
            }

            String paramToOGScriptString(BasicParamInfo info, int index) {
                // With Set Value selected and a string parameter this gives params.setValue(<oid>,
                // 0, '[value]'); with Get Value it gives var [paramValue] = params.getValue(<oid>,
                // 0);
                return getPrefix() + info.getOid().toOGScriptString() + ", " + index + getSuffix(info.isStringParameter());
            }

            private String getPrefix() {
                if (setValue.isSelected()) {
                    return "params.setValue(";
                }
                else {
                    return "var [paramValue] = params.getValue(";
                }
            }

            // Only set calls get a value placeholder, and it is quoted just for string parameters.
            private String getSuffix(boolean isStringValue) {
                String suffix = "";
                if (setValue.isSelected()) {
                    String valueString = "[value]";
                    if (isStringValue) {
                        valueString = "'" + valueString + "'";
                    }
                    suffix += ", " + valueString;
                }
                suffix = suffix + ");";
                return suffix;
            }
        });
        JScrollPane jsp = new JScrollPane(tree);

        // Format the scroller.
        UIUtils.formatInsetJPanel(jsp);

        add(jsp, BorderLayout.CENTER);

        setName("Param List");
    }

    @Override
    public void close() {
        // The null check lets close run more than once; the model is closed only on the first
        // call.
        if (model != null) {
            model.close();
        }
        model = null;
    }

}
