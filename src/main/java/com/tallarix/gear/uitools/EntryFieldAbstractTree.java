package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * An Abstract class that gives subclasses the ability to create and manage a tree structure out of child nodes.
 * 
 */
public abstract class EntryFieldAbstractTree extends EntryField<NamedChoice> {

	protected GenericControlFormatter<Component> cf;
	protected TreeModel model;
	/**
	 * Keyed by each choice's value string in insertion order; a later choice with the same value
	 * string replaces the earlier pair.
	 */
	protected Map<String, ValueTreePair> pairs = new LinkedHashMap<String, ValueTreePair>();

	/**
	 * This method captures the prefix '-', '*' and '+' characters and separates them from the named
	 * choice name.
	 * 
	 * @param string String to check through for '-', '*' and '+' character prefixes.
	 * @return Array containing the prefix characters in the first index and the name itself in the
	 *         second index.
	 */
	public String[] getPrefix(String string) {
		if (string != null) {
			// find the '-', '*' and '+' characters if they exist in front of the
			// string
			Pattern pat = Pattern.compile("^([\\-\\*\\+]*)(.*)$");
			Matcher match = pat.matcher(string);
			// Fails only when the text holds a line break before its end, since '.' does not cross
			// lines; the fallback below then applies.
			if (match.find()) {
				// split up the groups to indices
				return (new String[] { match.group(1), match.group(2) });
			}
		}
		// Either the string is null, or it could not be matched. Return an
		// empty string for index 0, and the original string in index 1
		return (new String[] { "", string });
	}

	/**
	 * Creates a level for the model to modify. The level exists if the selected nodes are at the
	 * same indent level.
	 * 
	 * @param parent Currently selected node, and the node to create a new child node in.
	 * @param objOpt Options array to fill tree with.
	 * @param index Current index in the options array.
	 * @param level Integer for what level the node to the left is currently in.
	 * @return The new index int that was used to travel through the array.
	 */
	public int initLevel(DefaultMutableTreeNode parent, NamedChoice[] objOpt, int index, int level) {
		return initLevel(parent, objOpt, index, level, false);
	}

	/**
	 * Creates a level for the model to modify. The level exists if the selected nodes are at the
	 * same indent level.
	 * 
	 * @param parent Currently selected node, and the node to create a new child node in.
	 * @param objOpt Options array to fill tree with.
	 * @param index Current index in the options array.
	 * @param level Integer for what level the node to the left is currently in.
	 * @param touch Flag passed on to every created ValueTreePair.
	 * @return The new index int that was used to travel through the array.
	 */
	public int initLevel(DefaultMutableTreeNode parent, NamedChoice[] objOpt, int index, int level, boolean touch) {
		// Last node made at this level; deeper entries that follow are attached under it.
		DefaultMutableTreeNode childNode = null;
		int i = index;
		while (i < objOpt.length) {
			// find any prefix characters for index 0, which denote the
			// hierarchy level
			String[] prefixAndName = getPrefix(objOpt[i].getName());

			// The recursive level is the entry's prefix length, so going from depth 0 straight to
			// "--" still nests one tree level below the previous node. The recursion returns the
			// index of the first entry it did not take.
			if (level < prefixAndName[0].length()) {
				// recursively go down through the list to add the children of
				// the node we just made
				i = initLevel(childNode, objOpt, i, prefixAndName[0].length(), touch);
			} else if (level > prefixAndName[0].length()) {
				// return current index position, which belongs to a higher level
				return i;
			} else {
				// Create a new node here
				childNode = new DefaultMutableTreeNode();
				// add the node
				parent.add(childNode);
				childNode.setParent(parent);
				// add relationship between node and ValueTreePair
				ValueTreePair vtp = new ValueTreePair(objOpt[i], prefixAndName[0], prefixAndName[1], childNode, this.cf,
						this.model, touch);
				this.pairs.put(vtp.getChoice().getValueString(), vtp);
				childNode.setUserObject(vtp);
				// The index only advances when a node is made here. For "A", "-B", "-C", "D" from
				// level 0, B and C go under A, and the recursion hands back index 3 so D is added
				// beside A.
				i++;
			}
		}
		// Reaches objOpt.length once every entry is placed, which ends each caller's loop as well.
		return i;
	}
}
