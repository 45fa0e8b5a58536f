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

    private static volatile SessionPrefs instance;

    /**
     * Double-checked lazy creation; the first caller's context is the one used for all later
     * calls, and later contexts are ignored.
     */
    public static SessionPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionPrefs.class) {
                if (instance == null) {
                    // published only once prefs and editor are set
                    SessionPrefs created = new SessionPrefs();
                    if (created.prefs == null) {
                        created.prefs = new SdkPreferences(context);
                    }
                    if (created.editor == null) {
                        created.editor = created.prefs.edit();
                    }
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * The agency key uses a shorter prefix than the session keys, and several keys (first_open,
     * clientIp, appsFlyerId, packageName, the advertising id) have no prefix at all; changing any
     * key string makes stored values unreadable.
     */
    private static final String $prefix = "com.valraren.gamesdk.pref.";
    private static final String $prefix_agency = "com.valraren.gamesdk.";
    private static final String $prefkey_agency_id = $prefix_agency + "agencyId";
    private static final String $prefkey_accesstoken = $prefix + "accesstoken";
    private static final String $prefkey_refreshtoken = $prefix + "refreshtoken";
    private static final String $prefkey_reftoken = $prefix + "reftoken";
    private static final String $prefkey_exptime = $prefix + "expire";
    private static final String $prefkey_userid = $prefix + "userid";
    private static final String $prefkey_username = $prefix + "username";
    private static final String $prefkey_accountype = $prefix + "accountype";

    private static final String $prefkey_hasaccount = $prefix + "login";
    private static final String $prefkey_enablelog = $prefix + "enablelog";

    private static final String $prefkey_apikey = $prefix + "apikey";
    private static final String $prefkey_sb_apikey = $prefix + "sb_apikey";

    /**
     * Save session info from SplaySession
     */
    public final synchronized void saveSession(SplaySession session) {
        editor.putString($prefkey_accesstoken, session.accessToken);
        editor.putString($prefkey_refreshtoken, session.refreshToken);
        editor.putString($prefkey_exptime, session.expireDate);
        editor.putString($prefkey_userid, session.userId);
        editor.putString($prefkey_username, session.userName);
        editor.putInt($prefkey_accountype, session.accountType);
        editor.putBoolean($prefkey_hasaccount, true);
        editor.commit();
    }

    /**
     * Clear all saved data
     */
    public final synchronized void clearSession() {
        editor.putString($prefkey_accesstoken, "");
        editor.putString($prefkey_reftoken, "");
        editor.putString($prefkey_refreshtoken, "");
        editor.putString($prefkey_exptime, "");
        editor.putString($prefkey_userid, "");
        editor.putString($prefkey_username, "");
        editor.putInt($prefkey_accountype, -1);
        editor.putBoolean($prefkey_hasaccount, false);
        editor.commit();
    }

    public final synchronized String getAgencyId() {
        return prefs.getString($prefkey_agency_id, "");
    }

    public final synchronized String getUserId() {
        return prefs.getString($prefkey_userid, "");
    }

    public final synchronized String getUserName() {
        return prefs.getString($prefkey_username, "");
    }

    public final synchronized void setLogEnabled(boolean enabled) {
        editor.putBoolean($prefkey_enablelog, enabled);
        editor.commit();
    }

    public final synchronized boolean isLogEnabled() {
        return prefs.getBoolean($prefkey_enablelog, false);
    }

    public final synchronized void setApiKey(String apiKey) {
        editor.putString($prefkey_apikey, apiKey);
        editor.commit();
    }

    public final synchronized void setSbApiKey(String apiKey) {
        editor.putString($prefkey_sb_apikey, apiKey);
        editor.commit();
    }

    public final synchronized String getAccessToken() {
        return prefs.getString($prefkey_accesstoken, "");
    }

    /**
     * -1 means no account type is stored, either because none was ever saved or because the
     * session was cleared.
     */
    public final synchronized int getAccountType() {
        return prefs.getInt($prefkey_accountype, -1);
    }

    public final synchronized void setGoogleAdvertisingId(String googleAdvertisingId) {
        editor.putString("helper_google_advertising", googleAdvertisingId);
        editor.commit();
    }

    public final synchronized String getGoogleAdvertisingId() {
        // This is the only getter that guards against prefs being null.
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
