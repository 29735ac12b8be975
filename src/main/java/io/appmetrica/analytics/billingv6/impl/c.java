/*
 * Caches billing info by product id, loaded once from the storage in the constructor, and writes
 * the whole cache back through saveInfo, along with the first-in-app-check flag, whenever either
 * changes; get and isFirstInappCheckOccurred read only memory.
 */
package io.appmetrica.analytics.billingv6.impl;

import io.appmetrica.analytics.billinginterface.internal.BillingInfo;
import io.appmetrica.analytics.billinginterface.internal.storage.BillingInfoManager;
import io.appmetrica.analytics.billinginterface.internal.storage.BillingInfoStorage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class c implements BillingInfoManager {

    public final BillingInfoStorage a;
    public final LinkedHashMap<String, BillingInfo> c;
    public boolean b;

    public c(BillingInfoStorage storage) {
        this.a = storage;
        b = storage.isFirstInappCheckOccurred();
        List<BillingInfo> infoList = storage.getBillingInfo();
        LinkedHashMap<String, BillingInfo> map = new LinkedHashMap<String, BillingInfo>();
        // Duplicate product ids collapse to the last entry, which keeps the first one's insertion
        // position.
        for (BillingInfo element : infoList) {
            map.put(element.productId, element);
        }
        c = map;
    }

    @Override
    public BillingInfo get(String productId) {
        return c.get(productId);
    }

    @Override
    public boolean isFirstInappCheckOccurred() {
        return b;
    }

    @Override
    public void markFirstInappCheckOccurred() {
        // Persists only on the first false-to-true change; later calls write nothing.
        if (!b) {
            b = true;
            a.saveInfo(CollectionsKt.toList(c.values()), b);
        }
    }

    @Override
    public void update(Map<String, ? extends BillingInfo> infoList) {
        // Keyed by each value's productId, not by the argument's keys; known products are replaced
        // and new ones appended.
        for (BillingInfo info : infoList.values()) {
            c.put(info.productId, info);
        }
        a.saveInfo(CollectionsKt.toList(c.values()), b);
    }
}
