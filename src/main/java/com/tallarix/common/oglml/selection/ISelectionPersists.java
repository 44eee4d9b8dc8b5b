package com.tallarix.common.oglml.selection;

import com.tallarix.common.util.IMustBeClosed;

import java.util.Collection;

/**
 * Something whose selection state is saved under its id and restored after a rebuild.
 */
public interface ISelectionPersists {

    /** The id the state is saved under, or null. */
    String getID();

    /** Saves the state; collects the items that must be closed afterwards. */
    ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose);

    /** Restores the state; true when it was fully restored. */
    boolean restoreSelectionInfo(ISelectionInfo info);
}
