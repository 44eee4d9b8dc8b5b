package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.Component;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/** The user object of a choice-tree node: links the choice to its node and names it for display. */
public class ValueTreePair {
    private final NamedChoice choice;
    private final String prefix;
    private final String name;
    private final DefaultMutableTreeNode node;
    private final GenericControlFormatter<Component> cf;
    private final boolean touch;

    public ValueTreePair(NamedChoice choice, String prefix, String name, DefaultMutableTreeNode node,
            GenericControlFormatter<Component> cf, TreeModel model, boolean touch) {
        this.choice = choice;
        this.prefix = prefix;
        this.name = name;
        this.node = node;
        this.cf = cf;
        this.touch = touch;
    }

    public NamedChoice getChoice() {
        return choice;
    }

    /** The leading '-', '*', '+' run that gave the depth. */
    public String getPrefix() {
        return prefix;
    }

    /** The name without the prefix, still carrying its format info. */
    public String getName() {
        return name;
    }

    public DefaultMutableTreeNode getNode() {
        return node;
    }

    public boolean isTouch() {
        return touch;
    }

    @Override
    public String toString() {
        return cf != null ? cf.removeFormatInfo(name) : name;
    }
}
