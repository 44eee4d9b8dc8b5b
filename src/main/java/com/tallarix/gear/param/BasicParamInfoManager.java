package com.tallarix.gear.param;

import com.tallarix.gear.param.structs.ParamStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-owner cache of {@link BasicParamInfo}s; also lists the owner's top-level OIDs.
 */
public class BasicParamInfoManager {
    private final ParamOwner owner;
    private final Map<ObjectID, BasicParamInfo> cache = new ConcurrentHashMap<ObjectID, BasicParamInfo>();

    public BasicParamInfoManager(ParamOwner owner) {
        this.owner = owner;
    }

    /** The info of the owner's param with this OID, or null if the owner has none. */
    public BasicParamInfo getBasicInfo(ObjectID oid) {
        if (oid == null) {
            return null;
        }
        BasicParamInfo info = cache.get(oid);
        if (info == null) {
            Param<?> p = owner.getParam(oid);
            if (p != null) {
                info = p.getBasicParamInfo();
                cache.put(oid, info);
            }
        }
        return info;
    }

    /** The sorted OIDs of the owner's current params that are not struct members. */
    public List<ObjectID> getTopLevelOIDs() {
        List<ObjectID> list = new ArrayList<ObjectID>();
        for (Iterator<Param<?>> it = owner.iterator(); it != null && it.hasNext();) {
            Param<?> p = it.next();
            if (p != null && !ParamStruct.isInStruct(p)) {
                list.add(p.getOid());
            }
        }
        Collections.sort(list);
        return list;
    }

    /** Drops all cached information; it is rebuilt from the owner on the next request. */
    public void invalidateCache() {
        cache.clear();
    }
}
