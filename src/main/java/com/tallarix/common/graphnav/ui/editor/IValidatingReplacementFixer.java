package com.tallarix.common.graphnav.ui.editor;

/**
 * A fixer with a dirty state and a validity message; a non-null message blocks completion.
 */
public interface IValidatingReplacementFixer extends IReplacementFixer {
    boolean isDirty();

    void markDirty();

    void markClean();

    /** Null when the state is valid. */
    String getStateMessage();
}
