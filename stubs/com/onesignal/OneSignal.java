// Stand-in for the OneSignal push SDK (a push service that can't be had here): keeps its settings, sends nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static Context context;
    private static String appId;
    private static boolean locationShared;

    public static void initWithContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void setLocationShared(boolean shared) {
        locationShared = shared;
    }
}
