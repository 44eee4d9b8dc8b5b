package com.tallarix.gear.urm;

import com.tallarix.gear.param.Param;

/**
 * A param owner that tells whether user-rights locking applies to a param.
 */
public interface IRightsEnabled {
    boolean isRightsEnabled(Param<?> p);
}
