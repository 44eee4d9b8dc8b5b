/*
 * SelectionInfoFactory walks a component tree twice in matching shapes: persistChildInfos recurses
 * through containers and builds a nested SimpleSelectionInfo, and restoreChildInfos later walks
 * the live tree and looks up each child with the same key function. Both directions must key
 * children the same way, so entries keyed by index only match if the child order is unchanged. The
 * shared instance holds no state.
 */
package com.tallarix.common.oglml.swing.selection;

import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Saves and restores the selection state of a Swing component tree (selected tabs, and
 * {@link ISelectionPersists} components) as a selection info tree that mirrors the components:
 * children are keyed by their "id" client property, else by their index. Closable components met
 * on the way are collected for closing.
 */
public final class SelectionInfoFactory {

    private static final SelectionInfoFactory DEFAULT = new SelectionInfoFactory();

    private SelectionInfoFactory() {
    }

    public static SelectionInfoFactory getDefault() {
        return DEFAULT;
    }

    /**
     * An id client property "main" gives "#main", while a child at index 2 with no id gives "2";
     * the "#" keeps id keys from clashing with index keys.
     */
    private static String key(Component c, int index) {
        Object id = c instanceof JComponent ? ((JComponent) c).getClientProperty("id") : null;
        return id != null ? "#" + id : Integer.toString(index);
    }

    public void persistChildInfos(Component[] children, SimpleSelectionInfo into, Collection<IMustBeClosed> toClose) {
        for (int i = 0; i < children.length; i++) {
            Component c = children[i];
            // Closable components are collected even when they persist their own selection, so
            // nothing in the tree escapes closing.
            if (c instanceof IMustBeClosed) {
                toClose.add((IMustBeClosed) c);
            }
            ISelectionInfo info;
            if (c instanceof ISelectionPersists) {
                info = ((ISelectionPersists) c).persistSelectionInfo(toClose);
            } else {
                // A tabbed pane stores its selected index, which is -1 when no tab is selected;
                // any other component stores null and only carries its children's entries.
                SimpleSelectionInfo s = new SimpleSelectionInfo(c instanceof JTabbedPane ? ((JTabbedPane) c).getSelectedIndex() : null);
                if (c instanceof Container) {
                    persistChildInfos(((Container) c).getComponents(), s, toClose);
                }
                // Entries for which isEmpty is true are dropped, so components with nothing to
                // restore add no key.
                info = s.isEmpty() ? null : s;
            }
            if (info != null) {
                into.put(key(c, i), info);
            }
        }
    }

    /** Restores what was saved; true when every saved part found its component. */
    public boolean restoreChildInfos(Component[] children, ISelectionInfo info) {
        // Nothing saved counts as an incomplete restore.
        if (info == null) {
            return false;
        }
        boolean complete = true;
        for (int i = 0; i < children.length; i++) {
            Component c = children[i];
            ISelectionInfo sub = info.get(key(c, i));
            // Children with no saved entry are skipped and do not make the result incomplete.
            if (sub == null) {
                continue;
            }
            if (c instanceof ISelectionPersists) {
                // A component that restores itself is not descended into here; its own result
                // feeds the overall flag.
                complete &= ((ISelectionPersists) c).restoreSelectionInfo(sub);
                continue;
            }
            if (c instanceof JTabbedPane && sub.getValue() instanceof Integer) {
                int tab = (Integer) sub.getValue();
                // A saved tab 3 on a pane that now has 2 tabs marks the restore incomplete, but
                // its pages are still restored below.
                if (tab >= 0 && tab < ((JTabbedPane) c).getTabCount()) {
                    ((JTabbedPane) c).setSelectedIndex(tab);
                } else {
                    complete = false;
                }
            }
            // A tabbed pane is also a Container, so after its tab is chosen its pages get restored
            // too.
            if (c instanceof Container) {
                complete &= restoreChildInfos(((Container) c).getComponents(), sub);
            }
        }
        return complete;
    }
}
