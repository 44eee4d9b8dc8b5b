package com.tallarix.gear.device.sub;

import com.tallarix.gear.param.ObjectID;

/**
 * One OID a context subscribes to.
 */
public class SubscriptionItem {
    private final ObjectID oid;

    public SubscriptionItem(ObjectID oid) {
        this.oid = oid;
    }

    public ObjectID getOid() {
        return oid;
    }
}
