/*
 * Lists the device's active SIM subscriptions from the telephony subscription service as fl values
 * built from MCC, MNC, a data-roaming flag and the carrier name. The service is reached through
 * SystemServiceUtils, and a null result becomes an empty list.
 */
package io.appmetrica.analytics.impl;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import io.appmetrica.analytics.coreapi.internal.annotations.DoNotInline;
import io.appmetrica.analytics.coreutils.internal.AndroidUtils;
import io.appmetrica.analytics.coreutils.internal.system.SystemServiceUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

@DoNotInline
public final class ll {

    public static final ll a = new ll();

    private ll() {}

    public static final List<fl> a(Context context) {
        // The manager method runs only inside SystemServiceUtils' guarded access, through the
        // private helper below.
        List<SubscriptionInfo> res = (List<SubscriptionInfo>) SystemServiceUtils.accessSystemServiceByNameSafely(
                context,
                Context.TELEPHONY_SUBSCRIPTION_SERVICE,
                "getting active subcription info list",
                "SubscriptionManager",
                (SubscriptionManager subscriptionManager) -> getActiveSubscriptionInfoList(subscriptionManager)
        );
        if (res == null) {
            return CollectionsKt.<fl>emptyList();
        }
        // Sized to the subscription count, since res is a List; 10 is only the fallback for other
        // iterables.
        List<fl> result = new ArrayList<fl>(CollectionsKt.collectionSizeOrDefault(res, 10));
        for (SubscriptionInfo subscriptionInfo : res) {
            // From API 29 the codes come through ml, and below it the int getters are boxed
            // directly; roaming is true only for DATA_ROAMING_ENABLE, and a null carrier name
            // stays null.
            result.add(new fl(
                    AndroidUtils.isApiAchieved(Build.VERSION_CODES.Q) ? ml.a(subscriptionInfo) : Integer.valueOf(subscriptionInfo.getMcc()),
                    AndroidUtils.isApiAchieved(Build.VERSION_CODES.Q) ? ml.b(subscriptionInfo) : Integer.valueOf(subscriptionInfo.getMnc()),
                    subscriptionInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE,
                    subscriptionInfo.getCarrierName() != null ? subscriptionInfo.getCarrierName().toString() : null
            ));
        }
        return result;
    }

    private static final List<SubscriptionInfo> getActiveSubscriptionInfoList(SubscriptionManager subscriptionManager) {
        return subscriptionManager.getActiveSubscriptionInfoList();
    }
}
