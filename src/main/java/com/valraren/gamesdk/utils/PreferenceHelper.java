package com.valraren.gamesdk.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Small flags and values kept in the app's default SharedPreferences.
 */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    /**
     * True until the key has been set, so once-only events fire the first time they are asked
     * about.
     */
    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
