/*
 * Stand-in for the Facebook SDK's AppEventsLogger: writes each app event, with its parameters
 * and the user id set, to Logcat (tag "AppEventsLogger").
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private static String userId;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp " + context.getPackageName());
    }

    public static void setUserID(String userID) {
        userId = userID;
        Log.i(TAG, "setUserID " + userID);
    }

    /** callback: not called; the SDK passes none. */
    public static void updateUserProperties(Bundle properties, Object callback) {
        Log.i(TAG, "updateUserProperties user=" + userId + " " + properties);
    }

    /**
     * Only writes to Logcat; the SDK also sends the event to Facebook.
     */
    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " user=" + userId + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " valueToSum=" + valueToSum + " user=" + userId + " " + parameters);
    }
}
