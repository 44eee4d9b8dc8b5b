package com.tallarix.gear.device.sub;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the {@code oids} attribute of a {@code <subscription>} tag.
 */
public final class SubscriptionUtils {
    private SubscriptionUtils() {
    }

    /**
     * One item per OID in a comma- or space-separated list; unparseable entries are skipped.
     */
    public static List<SubscriptionItem> getSubscriptionList(String oidList) {
        List<SubscriptionItem> items = new ArrayList<>();
        if (oidList != null) {
            for (String s : oidList.trim().split("[,\\s]+")) {
                ObjectID oid = OIDUtils.getFrom(s);
                if (oid != null) {
                    items.add(new SubscriptionItem(oid));
                }
            }
        }
        return items;
    }
}
