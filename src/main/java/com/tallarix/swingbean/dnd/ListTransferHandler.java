package com.tallarix.swingbean.dnd;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Drag source for lists and trees: exports the selected items as text, one line per item, as
 * given by objectToString.
 */
public class ListTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        List<Object> selected = new ArrayList<>();
        if (c instanceof JList)
            selected.addAll(((JList<?>) c).getSelectedValuesList());
        else if ((c instanceof JTree) && (((JTree) c).getSelectionPaths() != null))
            for (TreePath p : ((JTree) c).getSelectionPaths())
                selected.add(p.getLastPathComponent());
        if (selected.isEmpty())
            return null;
        StringBuilder text = new StringBuilder();
        for (Object o : selected)
            text.append((text.length() > 0) ? "\n" : "").append(objectToString(o));
        return new StringSelection(text.toString());
    }

    /** The text exported for one selected item. */
    protected String objectToString(Object obj) {
        return String.valueOf(obj);
    }
}
