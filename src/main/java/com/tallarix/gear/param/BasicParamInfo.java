/*
 * Carries a param's OID, its name, and whether it is a struct or a string param, all fixed at
 * construction; Param.getBasicParamInfo makes one on first request and BasicParamInfoManager
 * caches it by OID.
 */
package com.tallarix.gear.param;

/**
 * Lightweight read-only descriptor of a param for trees, filters and the script palette.
 */
public class BasicParamInfo {
    private final ObjectID oid;
    private final String name;
    private final boolean struct;
    private final boolean stringParameter;

    public BasicParamInfo(ObjectID oid, String name, boolean struct, boolean stringParameter) {
        this.oid = oid;
        this.name = name;
        this.struct = struct;
        this.stringParameter = stringParameter;
    }

    public ObjectID getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public boolean isStruct() {
        return struct;
    }

    public boolean isStringParameter() {
        return stringParameter;
    }

    @Override
    public String toString() {
        // Gives the same "name (oid)" text as Param.toString.
        return name + " (" + oid + ")";
    }
}
