/*
 * Touch variant of the choice tree: it passes touch=true to EntryFieldTree, which makes rows
 * taller and opens a node with a single click.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.Component;

/** The touch-friendly choice tree: tall rows that open and select with a single tap. */
public class EntryFieldTouchTree extends EntryFieldTree {

    public static EntryField<Integer> createIntTree(String viewId, NamedChoice[] choices, int value, GenericControlFormatter<Component> cf,
            boolean expandAll) {
        // The placeholder choice named after the number only stands in for the starting value
        // until it is matched against the tree's nodes.
        return new EntryFieldIntToNamedChoice(value,
                new EntryFieldTouchTree(viewId, choices, new NamedChoice(value, String.valueOf(value)), cf, expandAll));
    }

    public EntryFieldTouchTree(String viewId, NamedChoice[] choices, NamedChoice value, GenericControlFormatter<Component> cf,
            boolean expandAll) {
        super(viewId, choices, value, cf, expandAll, true);
    }
}
