/*
 * Stand-in for the AppsFlyer SDK: writes what it is given to Logcat (tag "AppsFlyerLib"). Its
 * AppsFlyer id is made when tracking starts.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    private static AppsFlyerLib instance;

    private String appsFlyerUid;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /** conversionListener: not called; the SDK passes none. */
    public void init(String devKey, Object conversionListener, Context context) {
        Log.i(TAG, "init devKey=" + devKey);
    }

    public void setCollectIMEI(boolean collect) {
        Log.i(TAG, "setCollectIMEI " + collect);
    }

    public void startTracking(Application application, String devKey) {
        if (appsFlyerUid == null) {
            // Kept only in memory, so each process start makes a new id; AppsFlyer keeps one per
            // install.
            appsFlyerUid = System.currentTimeMillis() + "-" + UUID.randomUUID();
        }
        Log.i(TAG, "startTracking " + application.getPackageName() + " devKey=" + devKey + " uid=" + appsFlyerUid);
    }

    /** Null until tracking has started. */
    public String getAppsFlyerUID(Context context) {
        return appsFlyerUid;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues + " uid=" + appsFlyerUid);
    }
}
