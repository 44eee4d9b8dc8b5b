package com.tallarix.gear.param;

import java.util.LinkedHashMap;

/**
 * A device's params by OID, in the order they were added.
 */
public class ParamTable extends LinkedHashMap<ObjectID, Param<?>>
{
    private static final long serialVersionUID = 1L;

    /** Adds the param under its own OID; returns the param it replaced, if any. */
    public Param<?> put(Param<?> p)
    {
        return put(p.getOid(), p);
    }
}
