/*
 * Persists login session data, SDK keys and device identifiers in one SharedPreferences store,
 * behind a lazily created singleton. getInstance builds the store from the first caller's context
 * and creates one shared Editor. Every setter stages its values on that editor and commits
 * synchronously, while getters read straight from the preferences. All instance methods are
 * synchronized on the singleton, so a session save or clear through this class never interleaves
 * with another of its writes.
 */
package com.valraren.gamesdk.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.valraren.gamesdk.core.SdkPreferences;
import com.valraren.gamesdk.models.SplaySession;

/**
 * Save session info to SharedPreferences
 */
public class SessionPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * object.
     */
    private static volatile SessionPrefs instance;

    public static SessionPrefs getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null) {
            synchronized (SessionPrefs.class) {
                if (instance == null) {
                    // published only once prefs and editor are set
                    SessionPrefs created = new SessionPrefs();
                    if (created.prefs == null) {
                        created.prefs = new SdkPreferences(context);
                    }
                    if (created.editor == null) {
                        // One editor is created here and reused for every write, so all setters
                        // share its pending edits.
                        created.editor = created.prefs.edit();
                    }
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * Session keys use the pref prefix, and the agency id uses the shorter package prefix. The
     * settings further down use bare keys with no prefix.
     */
    private static final String PREFIX = "com.valraren.gamesdk.pref.";
    private static final String PREFIX_AGENCY = "com.valraren.gamesdk.";
    private static final String PREFKEY_AGENCY_ID = PREFIX_AGENCY + "agencyId";
    private static final String PREFKEY_ACCESSTOKEN = PREFIX + "accesstoken";
    private static final String PREFKEY_REFRESHTOKEN = PREFIX + "refreshtoken";
    private static final String PREFKEY_REFTOKEN = PREFIX + "reftoken";
    private static final String PREFKEY_EXPTIME = PREFIX + "expire";
    private static final String PREFKEY_USERID = PREFIX + "userid";
    private static final String PREFKEY_USERNAME = PREFIX + "username";
    private static final String PREFKEY_ACCOUNTYPE = PREFIX + "accountype";

    private static final String PREFKEY_HASACCOUNT = PREFIX + "login";
    private static final String PREFKEY_ENABLELOG = PREFIX + "enablelog";

    private static final String PREFKEY_APIKEY = PREFIX + "apikey";
    private static final String PREFKEY_SB_APIKEY = PREFIX + "sb_apikey";

    /**
     * Save session info from SplaySession
     */
    public final synchronized void saveSession(SplaySession session) {
        // All seven values are staged and then written by a single commit, which also marks that
        // an account exists. A null session throws before anything is staged.
        editor.putString(PREFKEY_ACCESSTOKEN, session.accessToken);
        editor.putString(PREFKEY_REFRESHTOKEN, session.refreshToken);
        editor.putString(PREFKEY_EXPTIME, session.expireDate);
        editor.putString(PREFKEY_USERID, session.userId);
        editor.putString(PREFKEY_USERNAME, session.userName);
        editor.putInt(PREFKEY_ACCOUNTYPE, session.accountType);
        editor.putBoolean(PREFKEY_HASACCOUNT, true);
        editor.commit();
    }

    /**
     * Clear all saved data
     */
    public final synchronized void clearSession() {
        // Values are overwritten rather than removed, so the string getters return the same empty
        // string as for keys that were never saved.
        editor.putString(PREFKEY_ACCESSTOKEN, "");
        editor.putString(PREFKEY_REFTOKEN, "");
        editor.putString(PREFKEY_REFRESHTOKEN, "");
        editor.putString(PREFKEY_EXPTIME, "");
        editor.putString(PREFKEY_USERID, "");
        editor.putString(PREFKEY_USERNAME, "");
        // -1 matches the default in getAccountType, so a cleared session and one never saved read
        // the same.
        editor.putInt(PREFKEY_ACCOUNTYPE, -1);
        editor.putBoolean(PREFKEY_HASACCOUNT, false);
        editor.commit();
    }

    public final synchronized String getAgencyId() {
        return prefs.getString(PREFKEY_AGENCY_ID, "");
    }

    public final synchronized String getUserId() {
        return prefs.getString(PREFKEY_USERID, "");
    }

    public final synchronized String getUserName() {
        return prefs.getString(PREFKEY_USERNAME, "");
    }

    public final synchronized void setLogEnabled(boolean enabled) {
        editor.putBoolean(PREFKEY_ENABLELOG, enabled);
        editor.commit();
    }

    public final synchronized boolean isLogEnabled() {
        // Returns false when the flag was never set; this is the value LogFlag reads.
        return prefs.getBoolean(PREFKEY_ENABLELOG, false);
    }

    public final synchronized void setApiKey(String apiKey) {
        editor.putString(PREFKEY_APIKEY, apiKey);
        editor.commit();
    }

    public final synchronized void setSbApiKey(String apiKey) {
        editor.putString(PREFKEY_SB_APIKEY, apiKey);
        editor.commit();
    }

    public final synchronized String getAccessToken() {
        return prefs.getString(PREFKEY_ACCESSTOKEN, "");
    }

    public final synchronized int getAccountType() {
        return prefs.getInt(PREFKEY_ACCOUNTYPE, -1);
    }

    public final synchronized void setGoogleAdvertisingId(String googleAdvertisingId) {
        editor.putString("helper_google_advertising", googleAdvertisingId);
        editor.commit();
    }

    public final synchronized String getGoogleAdvertisingId() {
        // Returns an empty string when the preferences are absent or no id was stored.
        return prefs != null ? prefs.getString("helper_google_advertising", "") : "";
    }

    public final synchronized void setFirstOpen(String firstOpen) {
        editor.putString("first_open", firstOpen);
        editor.commit();
    }

    public final synchronized String getFirstOpen() {
        return prefs.getString("first_open", "");
    }

    public final synchronized void setClientIp(String clientIp) {
        editor.putString("clientIp", clientIp);
        editor.commit();
    }

    public final synchronized void setAppsFlyerId(String appsFlyerId) {
        editor.putString("appsFlyerId", appsFlyerId);
        editor.commit();
    }

    public final synchronized String getAppsFlyerId() {
        return prefs.getString("appsFlyerId", "");
    }

    public final synchronized void setPackageName(String packageName) {
        editor.putString("packageName", packageName);
        editor.commit();
    }

    public final synchronized String getPackageName() {
        return prefs.getString("packageName", "");
    }

    public final synchronized String getClientIp() {
        return prefs.getString("clientIp", "");
    }
}
