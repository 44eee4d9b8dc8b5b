package com.tallarix.common.oglml.selection;

/**
 * A tree of saved UI selection state, keyed by string, kept across rebuilds.
 */
public interface ISelectionInfo {

    /** The child info under the key, or null. */
    ISelectionInfo get(String key);

    /** The value saved at this node (for example a selected tab index), or null. */
    Object getValue();
}
