package com.tallarix.common.graphnav.ui;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * One kind of element the editor toolbar can insert into a page.
 */
public interface IInsertHandler {
    Icon getIcon();

    /** The menu category for the handler; may be null. */
    ToolbarCategories.Category getCategory();

    String getTypeDescription();

    boolean canInsert(ISelectionAcceptor target);

    /** Creates the new element in the target's document without parenting it. */
    Element createBaseTag(ISelectionAcceptor target);

    String getName();
}
