/*
 * Stand-in for Firebase Analytics: writes each event, screen and user property it is given to
 * Logcat (tag "FirebaseAnalytics").
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    public static final class Event {
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String LEVEL_UP = "level_up";
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
        public static final String TUTORIAL_BEGIN = "tutorial_begin";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
    }

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String CURRENCY = "currency";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String LEVEL = "level";
        public static final String LEVEL_NAME = "level_name";
        public static final String METHOD = "method";
        public static final String SUCCESS = "success";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Here the event is only written to Logcat, with no name check or upload, whereas Firebase
     * validates event names and sends events to its servers.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
    }

    /** Without a class override the screen is named after the activity's class. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        Log.i(TAG, "setCurrentScreen " + screenName + " (" + screenClass + ")");
    }

    /**
     * Any name and value are logged here, while Firebase checks property name and value lengths
     * and drops invalid ones.
     */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }
}
