package com.tallarix.common.graphnav.ui;

/**
 * Categories under which the editor groups insert handlers in its toolbar and menus.
 */
public class ToolbarCategories {
    /** DATA: elements backed by a data source; OTHER: everything else. */
    public enum Category { DATA, OTHER }
}
