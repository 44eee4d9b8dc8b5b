package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.Param;

/**
 * Handle to one member (sub-param) of one row of a {@link ParamStruct}.
 */
public interface ISubParam
{
    /** The member param. */
    public Param<?> getParam();

    /** The struct the member belongs to. */
    public ParamStruct getStructure();

    /** The struct row (element) the member belongs to. */
    public int getRow();

    /** The member's sub-OID within its row, e.g. "2". */
    public String getSubOid();
}
