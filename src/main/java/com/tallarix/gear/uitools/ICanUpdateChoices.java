package com.tallarix.gear.uitools;

import com.tallarix.common.util.NamedChoice;

/** An entry field that can swap its choice list in place. */
public interface ICanUpdateChoices {
    /** Returns true when the new choices were taken (possibly later on the EDT), false to ask for a rebuild. */
    boolean updateChoices(NamedChoice[] newChoices, int indexHint);
}
