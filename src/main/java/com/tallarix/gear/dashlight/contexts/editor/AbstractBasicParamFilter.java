package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;

/**
 * Decides which params a param picker or tree shows.
 */
public abstract class AbstractBasicParamFilter {
    public abstract boolean includeIndividualParameter(BasicParamInfo info);

    public abstract boolean includeOID(ObjectID oid);

    /** True when the filter lets everything through, so callers may skip it. */
    public abstract boolean acceptsAllParams();
}
