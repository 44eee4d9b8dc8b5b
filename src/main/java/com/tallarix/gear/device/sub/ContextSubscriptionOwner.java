/*
 * Holds one context's list of subscription items for a device. Only the list is kept, and getItems
 * returns that same list instance.
 */
package com.tallarix.gear.device.sub;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.device.Device;

import java.util.List;

/**
 * One context's subscription request on a device.
 */
public class ContextSubscriptionOwner {
    private final List<SubscriptionItem> items;

    public ContextSubscriptionOwner(Device d, List<SubscriptionItem> subs, IStyledElementContext ctx) {
        this.items = subs;
    }

    public List<SubscriptionItem> getItems() {
        return items;
    }
}
