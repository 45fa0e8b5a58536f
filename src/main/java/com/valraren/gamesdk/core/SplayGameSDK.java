/*
 * Serves as one shared entry point that a game calls to start the SDK, log users in and out, send
 * analytics events and use Facebook sharing and invites. init must run first: it stores the host
 * Activity in a static field, builds the API client, trackers and session store, and then starts
 * asynchronous jobs that fetch the advertising id, the client configuration and the public IP.
 * showLoginForm sends a device check, and the listeners from createSessionListener and
 * createErrorListener then save the session and broadcast the result, or open AuthenActivity for
 * result. Most other methods read the static activity and instance, so calling them before init
 * finds those null.
 */
package com.valraren.gamesdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.callback.OnInviteFacebookListener;
import com.valraren.gamesdk.callback.OnPostFacebookListener;
import com.valraren.gamesdk.callback.OnUploadImageListener;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.models.TransactionRecord;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.tracking.GraphApi;
import com.valraren.gamesdk.tracking.LogFlag;
import com.valraren.gamesdk.tracking.SessionPrefs;
import com.valraren.gamesdk.tracking.VolleyManager;
import com.valraren.gamesdk.utils.AccountConstants;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.utils.LocaleHelper;
import com.valraren.gamesdk.utils.PreferenceHelper;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SplayGameSDK {
    /**
     * Passed as the request tag to fetchAdLpm and fetchLpmAfterTransaction in the session
     * listener.
     */
    private static final String TAG = SplayGameSDK.class.getSimpleName();
    /**
     * The one shared object. init creates it on first use and getInstance returns it as is. It is
     * volatile so a write made in init is seen by code on other threads.
     */
    private static volatile SplayGameSDK instance;
    /**
     * Starts true. init and showLoginForm set it to false when they find no network. While it is
     * false, the IP callback skips the first-open event, and the next showLoginForm call that has
     * a network runs init again.
     */
    private static boolean initialized = true;
    /**
     * The Activity from the latest init call. It serves as the context for dialogs, toasts, local
     * broadcasts and launching AuthenActivity, and each init call replaces it.
     */
    protected static Activity activity;
    /**
     * Built by init from the two keys. All server requests here go through it except the public IP
     * lookup.
     */
    GraphApi apiClient;
    /**
     * Stays null until the config request answers or its error listener builds a config from the
     * cached file or from a default. showLoginForm stops while it is null, and the login error
     * paths read its loginMethods.
     */
    ClientConfig config;
    /**
     * Set early in init, before any other step writes keys, ids or the package name, because those
     * writes all go through it.
     */
    SessionPrefs sessionStore;
    /**
     * init builds this dialog but does not show it. Only the exception path of showLoginForm shows
     * one, and dismissLoading hides whichever dialog the field holds at that time.
     */
    private ProgressDialog loadingDialog;
    boolean active = true;
    /**
     * Kept so that showLoginForm can run init again with the same keys and the config callbacks
     * can store them again.
     */
    String apiKey;
    String sbApiKey;
    LogFlag logFlag;
    /**
     * Used with firebaseAnalytics by trackEventOnce and by the first-open event in init.
     */
    private AppEventsLogger facebookLogger;
    private FirebaseAnalytics firebaseAnalytics;
    private AppsFlyerLib appsFlyer;
    /**
     * Static and replaced by each call to inviteFacebook or postFacebook. handleActivityResult
     * forwards results to it, so only the most recent Facebook flow receives them.
     */
    static CallbackManager callbackManager;

    /**
     * Protected, so code outside the package and its subclasses obtains the object through init.
     */
    protected SplayGameSDK() {
    }

    /**
     * Returns null until init has run at least once.
     */
    public static synchronized SplayGameSDK getInstance() {
        return instance;
    }

    /**
     * Returns the Activity stored by the latest init call, or null before the first one.
     */
    public static Activity getAppContext() {
        return activity;
    }

    /**
     * Can be called more than once. Each call keeps the same object but replaces the activity,
     * rebuilds the helpers and sends the network requests again. Config, the advertising id and
     * the IP all arrive later through callbacks, so fields filled by them may still be unset when
     * this method returns.
     */
    @SuppressLint("MissingPermission")
    public static synchronized SplayGameSDK init(Activity act, String apiKey, String sbApiKey) {
        // Only the first call creates the object. Later calls overwrite its fields, which is how
        // the showLoginForm retry reinitializes it.
        if (instance == null) {
            instance = new SplayGameSDK();
        }

        // Stored before the later steps because the dialog, the API client, the trackers and the
        // callbacks all read the static field and not the act parameter.
        activity = act;
        // load session and configuration
        instance.sessionStore = SessionPrefs.getInstance(act);
        // initialize crashlytics
        instance.initCrashlytic(act);
        // setup loading dialog
        try {
            // The dialog gets a transparent window background. Any exception is swallowed, which
            // leaves the dialog unset or half set up, and init carries on.
            instance.loadingDialog = new ProgressDialog(activity);
            instance.loadingDialog.setMessage(activity.getString(R.string.loading));
            instance.loadingDialog.setCancelable(false);
            instance.loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }
        // init api client
        instance.apiClient = GraphApi.getInstance().init(activity, apiKey, sbApiKey);
        // init analytics tracker
        AnalyticsTracker.init(activity);
        instance.facebookLogger = AppEventsLogger.newLogger(activity);
        instance.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        instance.logFlag = new LogFlag(activity);
        instance.appsFlyer = AppsFlyerLib.getInstance();
        // init VolleyManager
        VolleyManager.getInstance(act);
        // Saved on the object and also in the session store. The config callbacks below store them
        // again after a config is loaded.
        instance.apiKey = apiKey;
        instance.sbApiKey = sbApiKey;
        // save apiKey and sbApiKey
        instance.storeApiKey(apiKey);
        instance.storeSbApiKey(sbApiKey);
        // change language
        String langId = LocaleHelper.getLanguage(activity);
        // Runs only when LocaleHelper returns a non-empty code. Both the JVM default locale and
        // the resources of the base context switch to it, so later getString calls, such as the
        // network error toast, use that language. For example, the code "vi" becomes new
        // Locale("vi").
        if (!TextUtils.isEmpty(langId)) {
            Locale locale = new Locale(langId);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            activity.getBaseContext().getResources()
                    .updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
        }
        // init appsflyer
        try {
            // AppsFlyer starts only when the manifest meta-data holds a non-empty "appflyer.key".
            // A missing package or a null along the way ends this block without any message, and
            // no AppsFlyer id is stored.
            Bundle metaData = act.getPackageManager().getApplicationInfo(
                    act.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                String afDevKey = metaData.getString("appflyer.key");
                if (afDevKey != null && !TextUtils.isEmpty(afDevKey)) {
                    AppsFlyerLib.getInstance().init(afDevKey, null, activity);
                    // IMEI collection is switched off before tracking starts.
                    AppsFlyerLib.getInstance().setCollectIMEI(false);
                    AppsFlyerLib.getInstance().startTracking(act.getApplication(), afDevKey);
                    // store appsflyer id
                    String af_id = AppsFlyerLib.getInstance().getAppsFlyerUID(act);
                    // The AppsFlyer id is saved in the session store right after tracking starts.
                    instance.sessionStore.setAppsFlyerId(af_id);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        // save packagename
        instance.sessionStore.setPackageName(act.getPackageName());
        // get Google AdvertisingId
        new AsyncTask<Void, Integer, String>() {
            // Runs on a worker thread because AdvertisingIdClient blocks and must not be called on
            // the main thread.
            @Override
            protected String doInBackground(Void... params) {
                return fetchAdvertisingId();
            }


            // Left empty because fetchAdvertisingId already saves the id itself.
            @Override
            protected void onPostExecute(String advertisingId) {

            }
        }.execute();
        // fetching client configuration
        final SplayGameSDK sdk = instance;
        // Sends the config request only when a network is available. Otherwise it clears the
        // initialized flag and shows a toast, and config keeps its previous value, which is null
        // on the first run.
        if (AppUtils.isNetworkAvailable(activity)) {
            try {
                // The request is asynchronous, so init returns before config is set. During that
                // window showLoginForm finds config null and broadcasts an error.
                sdk.apiClient.getConfiguration(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        sdk.dismissLoading();
                        // Success needs "status" true and "error_code" 0. optBoolean and optInt
                        // give false and 0 for missing keys, so a response without "status" counts
                        // as a failure.
                        boolean status = response.optBoolean("status");
                        int code = response.optInt("error_code");
                        if (status && code == 0) {
                            if (!TextUtils.isEmpty(response.toString())) {
                                // The raw response is cached in "config.sdk" so the error listener
                                // can rebuild config when a later start has no server reply.
                                AppUtils.writeFile(response.toString(), "config.sdk", activity);
                                AnalyticsTracker
                                        .trackEvent("api_get_config", "success",
                                                "success");
                                sdk.config = ClientConfig.parseConfiguration(response);
                                sdk.storeApiKey(sdk.apiKey);
                                sdk.storeSbApiKey(sdk.sbApiKey);
                                // The showLog value from the parsed config is copied into the
                                // session store as the log switch.
                                boolean enableLog = sdk.config.showLog;
                                sdk.sessionStore.setLogEnabled(enableLog);
                            }
                        } else {
                            // On a server error, config is not touched and the message is sent
                            // only as a tracker label.
                            AnalyticsTracker.trackEvent("api_get_config",
                                    "error",
                                    AppUtils.toEventLabel(response.optString("message")));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The tracker label comes from the cause message when there is one,
                        // otherwise from the fixed text "connection_error". Every connection error
                        // listener here uses the same pattern.
                        if (error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                            AnalyticsTracker.trackEvent("api_get_config",
                                    "connection_error", AppUtils
                                            .toEventLabel(error.getCause().getMessage() + ""));
                        } else {
                            AnalyticsTracker.trackEvent("api_get_config",
                                    "connection_error", "connection_error");
                        }
                        sdk.dismissLoading();
                        // get config from local
                        try {
                            // Fallback order: first the cached config.sdk file, then a bare
                            // ClientConfig whose only login method is "LOGIN_SCOIN". Any exception
                            // in this block leaves config as it was.
                            String rawConfig = AppUtils.readFile("config.sdk", activity);
                            if (!TextUtils.isEmpty(rawConfig) && rawConfig != null) {
                                JSONObject clientConfig = new JSONObject(rawConfig);
                                sdk.config = ClientConfig.parseConfiguration(clientConfig);
                                sdk.storeApiKey(sdk.apiKey);
                                sdk.storeSbApiKey(sdk.sbApiKey);
                            } else {
                                // A config built here has loginMethods as an ArrayList, which the
                                // login launch paths cast to.
                                sdk.config = new ClientConfig();
                                List<String> methods = new ArrayList<String>();
                                methods.add("LOGIN_SCOIN");
                                sdk.config.loginMethods = methods;
                                sdk.storeApiKey(sdk.apiKey);
                                sdk.storeSbApiKey(sdk.sbApiKey);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
                // An exception while queueing the request is only printed, and config stays unset.
                e.printStackTrace();
            }
        } else {
            initialized = false;
            Toast.makeText(activity, activity.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
        // register facebook sdk
        try {
            // The Facebook SDK starts and app activation is logged. Failures are swallowed so that
            // init still reaches the IP lookup.
            FacebookSdk.sdkInitialize(act);
            AppEventsLogger.activateApp(act);
        } catch (Exception e) {
        }
        // fetch ip address
        new IpFetchTask(new IpCallback() {
            // Runs on the main thread after fetchPublicIp. ip is "" when offline or after a
            // failure, and can be null when the reply is empty. The value is stored as is.
            @Override
            public void onIpReceived(String ip) {
                sdk.sessionStore.setClientIp(ip);
                // send first open
                if(TextUtils.isEmpty(sdk.sessionStore.getFirstOpen()) && initialized){
                    // The first-open event is sent only when no first-open marker is stored and
                    // the initialized flag is true. It goes to AppsFlyer, Facebook, Firebase and
                    // the API in that order.
                    AppsFlyerLib.getInstance().trackEvent(activity, "vtc_complete_first_open", null);
                    sdk.facebookLogger.logEvent("vtc_complete_first_open", null);
                    sdk.firebaseAnalytics.logEvent("vtc_complete_first_open", null);
                    sdk.apiClient.trackAdEvent("vtc_complete_first_open", new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                String data = response.getString("data");
                            } catch (JSONException e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }, true);


                    // The marker is written as soon as the sends are queued, whatever the API
                    // replies, so later init calls skip this block.
                    sdk.sessionStore.setFirstOpen("first_open");
                }
            }
        }).execute();
        return instance;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // 10024 is the request code this file uses when it starts AuthenActivity for result. A
            // cancelled result is broadcast as "com.splay.login.cancel", and other result codes
            // for it are ignored.
            case 10024:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Intent broadcastIntent = new Intent("com.splay.login.cancel");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
                }
                break;
            // Every other request code goes to the Facebook CallbackManager, so the host must
            // forward onActivityResult here for login, share and game request dialogs to finish.
            default:
                try {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    // callbackManager may not be created yet
                }
                break;
        }
    }

    /**
     * Sends the event once. It runs only while the "FIRST_COMPLETE_LEVEL" preference reads true
     * and clears that flag before sending, so repeat calls do nothing. It uses instance.apiClient,
     * so init must have run.
     */
    public void trackFirstCompleteLevel(Context context, String levelName, boolean isGuest) {
        if(context != null && PreferenceHelper.getBoolean(context, "FIRST_COMPLETE_LEVEL")) {
            // set value to false
            PreferenceHelper.putBoolean(context, "FIRST_COMPLETE_LEVEL", false);
            // Starts the tracker with the given context if it is not started yet, so that the call
            // can work before init's own AnalyticsTracker.init.
            if (!AnalyticsTracker.isInitialized()) {
                AnalyticsTracker.init(context);
            }
            AnalyticsTracker.trackFirstLevel(levelName, isGuest);

            instance.apiClient.trackAdEvent("vtc_complete_first_level", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        String message = response.getString("message");
                        String data = response.getString("data");
                    } catch (JSONException e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, false);

        }
    }

    /**
     * Same one-shot pattern keyed on "COMPLETE_TUTORIAL". logCompletedTutorialEvent, by contrast,
     * reports on every call and sends nothing to the API.
     */
    public void trackCompleteTutorial(Context context, String levelName, boolean isGuest) {
        if(context != null && PreferenceHelper.getBoolean(context, "COMPLETE_TUTORIAL")) {
            // set value to false
            PreferenceHelper.putBoolean(context, "COMPLETE_TUTORIAL", false);
            if (!AnalyticsTracker.isInitialized()) {
                AnalyticsTracker.init(context);
            }
            AnalyticsTracker.trackTutorialCompletion(levelName, isGuest);
            instance.apiClient.trackAdEvent("vtc_complete_tutorial", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        String message = response.getString("message");
                        String data = response.getString("data");
                    } catch (JSONException e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, false);
        }
    }

    /**
     * Same one-shot pattern keyed on "COMPLETE_OVER_TUTORIAL", reported through trackOverTutorial
     * and the API.
     */
    public void trackCompleteOverTutorial(Context context, String levelName, boolean isGuest) {
        if(context != null && PreferenceHelper.getBoolean(context, "COMPLETE_OVER_TUTORIAL")) {
            // set value to false
            PreferenceHelper.putBoolean(context, "COMPLETE_OVER_TUTORIAL", false);
            if (!AnalyticsTracker.isInitialized()) {
                AnalyticsTracker.init(context);
            }
            AnalyticsTracker.trackOverTutorial(levelName, isGuest);
            instance.apiClient.trackAdEvent("vtc_complete_over_tutorial", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        String message = response.getString("message");
                        String data = response.getString("data");
                    } catch (JSONException e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, false);
        }
    }

    /**
     * Only the six names in the switch lead anywhere. Any other name is ignored after the tracker
     * starts. A null eventName makes the String switch throw NullPointerException.
     */
    public void trackEvent(Context context, String eventName) {
        if(context != null) {
            if (!AnalyticsTracker.isInitialized()) {
                AnalyticsTracker.init(context);
            }

            // Each case passes its own name on, so the event name is also the one-shot preference
            // key. For example, "vtc_complete_load_sdk" is sent only while the preference
            // "vtc_complete_load_sdk" reads true.
            switch (eventName) {
                case "vtc_complete_extract_obb":
                    // log event
                    trackEventOnce(context, "vtc_complete_extract_obb");
                    break;
                case "vtc_complete_load_server_list":
                    // log event
                    trackEventOnce(context, "vtc_complete_load_server_list");
                    break;
                case "vtc_complete_load_sdk":
                    // log event
                    trackEventOnce(context, "vtc_complete_load_sdk");
                    break;
                case "vtc_complete_load_role":
                    // log event
                    trackEventOnce(context, "vtc_complete_load_role");
                    break;
                case "vtc_complete_create_role":
                    // log event
                    trackEventOnce(context, "vtc_complete_create_role");
                    break;
                case "vtc_complete_first_update":
                    // log event
                    trackEventOnce(context, "vtc_complete_first_update");
                    break;
            }

        }
    }

    /**
     * The event name doubles as the preference key. The flag is cleared before anything is sent,
     * so a send that fails is not retried. AppsFlyer gets the static activity and not the context
     * passed in, and the Facebook and Firebase loggers come from instance, so init must have run.
     */
    private static void trackEventOnce(Context context, String event) {
        if(context != null && PreferenceHelper.getBoolean(context, event)) {
            // set value to false
            PreferenceHelper.putBoolean(context, event, false);
            // log event into appsflyer
            AppsFlyerLib.getInstance().trackEvent(activity, event, null);
            // log event into facebook
            instance.facebookLogger.logEvent(event, null);
            // log event into firebase
            instance.firebaseAnalytics.logEvent(event, null);
            // log event to api
            instance.apiClient.trackAdEvent(event, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        String message = response.getString("message");
                        String data = response.getString("data");
                    } catch (JSONException e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, true);
        }
    }

    /**
     * Returns the stored "DEVICE_ID" preference. It returns "" when the context is null or nothing
     * is stored under that key.
     */
    public String getDeviceID(Context context) {
        String deviceId = "";
        if(context != null) {
            deviceId = PreferenceHelper.getString(context, "DEVICE_ID", "");
        }
        return deviceId;
    }

    /**
     * Like the other static log helpers, this needs no init: it starts AnalyticsTracker with the
     * given context when needed and then forwards the values.
     */
    public static void logInitiatedCheckoutEvent(Context context, String currency, String itemName) {
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.init(context);
        }
        AnalyticsTracker.trackBeginCheckout(currency, itemName);
    }

    public static void logPurchaseEvent(Context context, String currency, String itemName, double price) {
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.init(context);
        }
    }

    /**
     * Reports a level reached on every call. There is no one-shot flag, unlike the track* instance
     * methods.
     */
    public static void logAchievedLevelEvent(Context context, long level, String character) {
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.init(context);
        }

        AnalyticsTracker.trackLevelUp(level, character);
    }

    public static void logSpentCreditsEvent(Context context, String itemName, String itemType, double amount) {
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.init(context);
        }

        AnalyticsTracker.trackSpendCurrency(itemName, itemType, amount);
    }

    public static void logStartTutorialEvent(Context context, String tutorialId, boolean isGuest) {
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.init(context);
        }

        AnalyticsTracker.trackTutorialStart(tutorialId, isGuest);
    }

    public static void logCompletedTutorialEvent(Context context, String tutorialId, boolean isGuest) {
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.init(context);
        }
        AnalyticsTracker.trackTutorialCompletion(tutorialId, isGuest);
    }

    public static void logStartUpdateResourceEvent(Context context, String resName, boolean isGuest) {
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.init(context);
        }
        AnalyticsTracker.trackUpdateResourceStart(resName, isGuest);
    }

    public static void logCompletedUpdateResourceEvent(Context context, String resName, boolean isGuest) {
        if (!AnalyticsTracker.isInitialized()) {
            AnalyticsTracker.init(context);
        }
        AnalyticsTracker.trackUpdateResourceComplete(resName, isGuest);
    }

    /**
     * Needs sessionStore to be set. init assigns it before its first call to this method.
     */
    final void storeApiKey(String apiKey) {
        sessionStore.setApiKey(apiKey);
    }

    final void storeSbApiKey(String sbApiKey) {
        sessionStore.setSbApiKey(sbApiKey);
    }

    /**
     * With no network, this clears the initialized flag and shows a toast. With a network and a
     * completed init, it either broadcasts a config error or sends a device check whose answer
     * goes to the two listeners built below.
     */
    public void showLoginForm() {
        if (AppUtils.isNetworkAvailable(activity)) {
            // The initialized flag is false only when an earlier init or showLoginForm call found
            // no network. In that case init runs again with the keys kept from the first call.
            // Then this call goes on 3000 ms later from the main thread's queue, which stays free
            // meanwhile, so the asynchronous config request has a chance to set config before the
            // null check below.
            if(!initialized){
                instance.init(activity, instance.apiKey, instance.sbApiKey);
                initialized = true;
                // delay 3 seconds
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed call checks the network again. If it is lost once more, the
                        // flag goes back to false and a toast shows.
                        showLoginForm();
                    }
                }, 3000);
                return;
            }

            try {
                // While config is null, no device check is sent. The host learns of this only
                // through the "com.splay.login.error" local broadcast, whose extra
                // "com.splay.gamesdk.error" holds the reason.
                if ( config == null ) {
                    Intent errorIntent = new Intent("com.splay.login.error");
                    Bundle errorExtras = new Bundle();
                    errorExtras.putString("com.splay.gamesdk.error", "Client_Error: configuration is null");
                    errorIntent.putExtras(errorExtras);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(errorIntent);
                    return;
                }
                // Fresh listeners are built for each request. They capture the current activity,
                // sessionStore and config through this object.
                apiClient.checkDevice(createSessionListener(), createErrorListener());
            } catch (Exception e) {
                // If anything in the try throws, a new loading dialog replaces the field and is
                // shown unless the activity is finishing. The device check is then sent again, and
                // its listeners call dismissLoading to close that dialog.
                if (!activity.isFinishing()) {
                    loadingDialog = new ProgressDialog(activity);
                    loadingDialog.setMessage(activity.getString(R.string.loading));
                    loadingDialog.show();
                }
                apiClient.checkDevice(createSessionListener(), createErrorListener());
            }
        } else {
           initialized = false;
           Toast.makeText(activity, activity.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param context: context
     * @param onInviteFacebookListener: facebook listener
     * */
    public void inviteFacebook(final Context context, final OnInviteFacebookListener onInviteFacebookListener) {
        // Replacing the static CallbackManager sends later Facebook results here. The user is
        // logged out of Facebook first, so the read-permission login below always prompts again.
        // context must be an Activity because of the casts.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage("Mời bạn chơi game")
                        .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                        .build();
                // After a successful login, a game request for friends who do not use the app
                // opens only if canShow accepts the content. Otherwise the listener gets no
                // callback at all.
                GameRequestDialog requestDialog = new GameRequestDialog((Activity) context);
                if (requestDialog.canShow(content)) {
                    requestDialog.show(content);
                    // Registered right after show. The dialog's result arrives later through
                    // handleActivityResult, so it still reaches this callback.
                    requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            if(result != null){
                                // The listener hears of success only when at least one recipient
                                // was chosen. A null result or an empty recipient list produces no
                                // callback.
                                if (result.getRequestRecipients().size() > 0) {
                                    onInviteFacebookListener.onSuccess(result.getRequestId(), result.getRequestRecipients()
                                            .size());
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            onInviteFacebookListener.onError("user_cancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            onInviteFacebookListener.onError(error.getMessage());
                        }
                    });
                }

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
        // Login cancel and login error have empty handlers, so the invite listener hears nothing
        // when login does not succeed.
        LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("email", "public_profile"));
    }

    /**
     * @param linkWeb:  link will post to facebook
     * @param context:          Activity context
     * @param onPostFacebookListener: facebook listener
     * */
    public void postFacebook(String linkWeb, Context context, OnPostFacebookListener
            onPostFacebookListener) {
        // Replaces the static CallbackManager, so share results come back through
        // handleActivityResult. The listener may be null, and every callback checks it. When
        // ShareDialog cannot show link content, nothing opens and no callback fires.
        try {
            callbackManager = CallbackManager.Factory.create();
            ShareDialog shareDialog = new ShareDialog((Activity) context);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    if (result != null && onPostFacebookListener != null) {
                        onPostFacebookListener.onSuccess("Success");
                    }
                }

                @Override
                public void onCancel() {
                    if (onPostFacebookListener != null) {
                        onPostFacebookListener.onError("cancel");
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    if (onPostFacebookListener != null) {
                        onPostFacebookListener.onError("FacebookException " + error.toString());
                    }
                }
            });
            // A non-Activity context or a bad link throws inside the try, and the listener gets
            // "Exception " followed by the message.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(linkWeb)).build();
                shareDialog.show(linkContent);
            }
        } catch (Exception ex) {
            if (onPostFacebookListener != null) {
                onPostFacebookListener.onError("Exception " + ex.getMessage());
            }
        }
    }

    /**
     * Any accountType other than 1 opens AuthenActivity on the payment fragment with the order and
     * product ids. An accountType of 1 shows the guest payment dialog first.
     */
    public void buyInAppItem(String productId, String orderId) {
        if (sessionStore.getAccountType() != 1) {
            Intent intent = new Intent(activity, AuthenActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("fragment_name", "frag_payment");
            mBundle.putString("order_id", orderId);
            mBundle.putString("product_id", productId);
            intent.putExtras(mBundle);
            activity.startActivity(intent);
        } else {
            // OK opens the guest registration fragment with CLEAR_TOP. The btn_guest_login button
            // only logs a cancel click, and no payment starts.
            DialogHelper.showGuestPaymentDialog(activity, new DialogHelper.DialogButtonListener() {
                @Override
                public void onDialogButton(View v) {
                    int id = v.getId();
                    if (id == R.id.btn_ok) {
                        AnalyticsTracker.trackEvent("guest_account_payment_dialog",
                                "click", "ok");

                        Intent intent = new Intent(activity, AuthenActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putString("fragment_name", "frag_guest_register");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtras(mBundle);
                        activity.startActivity(intent);
                    } else if (id == R.id.btn_guest_login) {
                        AnalyticsTracker.trackEvent("guest_account_payment_dialog",
                                "click", "cancel");
                    }
                }
            });
        }
    }

    /**
     * Signs out of Facebook and Google on the device before any server call, so those sign-outs
     * happen even if the server logout fails. With no stored user id, nothing is sent and success
     * is broadcast at once.
     */
    public void logout(boolean showLogin) {
        String userId = sessionStore.getUserId();
        LoginManager.getInstance().logOut();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
        googleSignInClient.signOut();

        if (!TextUtils.isEmpty(userId)) {
            apiClient.logout(userId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    dismissLoading();

                    try {
                        // getString turns a numeric value into text. For example, {"_code":1}
                        // gives "1" and counts as success, while a missing "_code" throws and goes
                        // to the JSON catch below.
                        String responseCode = response.getString("_code");
                        if ("1".equals(responseCode)) {
                            AnalyticsTracker.trackEvent("api_log_out", "success", "success");
                            // The toast text depends on the stored language. "vi" selects
                            // logout_success_vi, and any other value selects logout_success.
                            if (TextUtils.equals(LocaleHelper.getLanguage(activity), "vi")) {
                                Toast.makeText(activity, R.string.logout_success_vi, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, R.string.logout_success, Toast.LENGTH_LONG).show();
                            }
                            // clear stored session
                            sessionStore.clearSession();
                            // relogin if necessary
                            if (showLogin) {

                                // Opens the login screen for result 10024, so a later cancel
                                // returns through handleActivityResult as a login cancel. The cast
                                // needs config to be non-null and its loginMethods to be an
                                // ArrayList.
                                Intent intent = new Intent(activity, AuthenActivity.class);
                                Bundle mBundle = new Bundle();
                                mBundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.loginMethods);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtras(mBundle);
                                activity.startActivityForResult(intent, 10024);
                            }
                            // notify LOG-OUT successful
                            Intent intent = new Intent("com.splay.logout.success");
                            // The logout success broadcast goes out after the login screen is
                            // started, whether or not showLogin is set.
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                        } else {
                            // Any other code keeps the session and shows the server message. No
                            // broadcast is sent, unless "message" is missing, which throws and
                            // goes to the catch below.
                            AnalyticsTracker.trackEvent("api_log_out", "error", "error: " + responseCode);
                            Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        // A JSON failure leaves the stored session in place and broadcasts
                        // "com.splay.logout.error" with a "Server_Error: " prefix.
                        e.printStackTrace();
                        AnalyticsTracker.trackEvent("api_log_out", "json_exception",
                                "json_exception");
                        Intent intent = new Intent("com.splay.logout.error");
                        Bundle mBundle = new Bundle();
                        mBundle.putString("com.splay.gamesdk.error", "Server_Error: " + e.getMessage());
                        intent.putExtras(mBundle);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure still clears the session on the device, then broadcasts
                    // "com.splay.logout.error" with the extra set to "Network_Error".
                    dismissLoading();
                    if (error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                        AnalyticsTracker.trackEvent("api_log_out", "connection_error"
                                , AppUtils.toEventLabel(error.getCause().getMessage() + ""));
                    } else {
                        AnalyticsTracker.trackEvent("api_log_out", "connection_error",
                                "connection_error");
                    }
                    sessionStore.clearSession();
                    Intent intent = new Intent("com.splay.logout.error");
                    Bundle mBundle = new Bundle();
                    mBundle.putString("com.splay.gamesdk.error", "Network_Error");
                    intent.putExtras(mBundle);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            });
        } else {
            // When the user id is empty, clearSession is not called on this path.
            Intent intent = new Intent("com.splay.logout.success");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Registers Crashlytics with Fabric. Any exception is swallowed so init continues without
     * crash reporting.
     */
    public void initCrashlytic(Context context) {
        // register crashlytic to fabric
        try {
            Fabric.with(context, new Crashlytics());
        } catch (Exception e) {
        }
    }

    /**
     * Builds the handler for the device check answer. It saves the session, starts a purchase
     * sync, and then either broadcasts login success or, on failure codes, clears the session and
     * shows the locked-account dialog or the login screen.
     */
    private Response.Listener<JSONObject> createSessionListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissLoading();

                try {
                    // Uses the same success rule as the config response: "status" must be true and
                    // "error_code" must be 0.
                    boolean status = response.optBoolean("status");
                    int code = response.optInt("error_code");
                    if (status && code == 0) {
                        AnalyticsTracker.trackEvent("api_check_device", "success", "success");
                        // If fromJson returns null, handling stops here with no broadcast and no
                        // login screen.
                        SplaySession session = SplaySession.fromJson(response);
                        if (session != null) {
                            // store login information
                            sessionStore.saveSession(session);
                            // fetch lpm
                            apiClient.fetchAdLpm(TAG, sessionStore.getAccessToken(), new Response.Listener<JSONObject>() {
                                // The purchase sync runs alongside the login broadcast below. A
                                // code of 0 or more counts as success, and a missing "code" reads
                                // as 0. Each parsed record is reported to the tracker, then the
                                // last record's transactionId is sent back. For example, records
                                // A, B and C give three trackItemEvent calls and then
                                // fetchLpmAfterTransaction with C's id.
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        int code = response.optInt("code");
                                        if(code >= 0){
                                            AnalyticsTracker.trackEvent("api_get_w_purchases",
                                                    "success", "success");
                                            List<TransactionRecord> transactionRecordList = TransactionRecord.parseList(response);
                                            // A null or empty list ends the chain after the
                                            // success event, and no second request is sent.
                                            if(transactionRecordList != null && transactionRecordList.size() > 0){
                                                for (TransactionRecord item : transactionRecordList) {
                                                    AnalyticsTracker.trackItemEvent(item.purchaseTime, item.transactionId,
                                                            item.productPrice, item.orderId, item.currencyCode);
                                                }
                                                // The last element is used as parseList ordered it.
                                                apiClient.fetchLpmAfterTransaction(TAG, sessionStore.getAccessToken(),
                                                        transactionRecordList.get(transactionRecordList.size() - 1).transactionId, new Response
                                                                .Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                // parse json response
                                                                try {
                                                                    // The reply to the second request only changes which
                                                                    // tracker event is logged. Nothing else depends on
                                                                    // it.
                                                                    int code = response.optInt("code");
                                                                    if (code >= 0) {
                                                                        AnalyticsTracker.trackEvent("api_save_w_purchases",
                                                                                "success", "success");
                                                                    } else {
                                                                        AnalyticsTracker.trackEvent("api_save_w_purchases",
                                                                                "error", "error: " + code);
                                                                    }
                                                                } catch (Exception e) {
                                                                    // Exceptions with an empty message are printed but
                                                                    // not tracked.
                                                                    if (!TextUtils.isEmpty(e.getMessage())) {
                                                                        AnalyticsTracker.trackEvent("api_save_w_purchases",
                                                                                "error", AppUtils.toEventLabel("" + e.getMessage()));
                                                                    }
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                if (error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                                                                    AnalyticsTracker.trackEvent("api_save_w_purchases",
                                                                            "connection_error", AppUtils.toEventLabel("" + error.getCause().getMessage()));
                                                                } else {
                                                                    AnalyticsTracker.trackEvent("api_save_w_purchases",
                                                                            "connection_error", "connection_error");
                                                                }
                                                            }
                                                        });

                                            }
                                        } else {
                                            AnalyticsTracker.trackEvent("api_get_w_purchases",
                                                    "error", "error: " + code);
                                        }
                                    }catch (Exception e) {
                                        if (!TextUtils.isEmpty(e.getMessage())) {
                                            AnalyticsTracker.trackEvent("api_get_w_purchases",
                                                    "error", AppUtils.toEventLabel("" + e.getMessage()));
                                        }
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                                        AnalyticsTracker.trackEvent("api_get_w_purchases",
                                                "connection_error", AppUtils.toEventLabel(error.getCause().getMessage() + ""));
                                    } else {
                                        AnalyticsTracker.trackEvent("api_get_w_purchases",
                                                "connection_error", "connection_error");
                                    }
                                }
                            });


                            // check if this session is registered or not
                            // if this session is not registered, then show notification dialog
                            if (session.accountType != 0) {
                                // log event showing dialog for registering guest session
                                AnalyticsTracker
                                        .trackEvent("guest_account_dialog", "click",
                                                "show");

                                // For an accountType other than 0, the login broadcast waits for
                                // the guest dialog. Each of its two buttons sends
                                // "com.splay.login.success" with the session and saves the last
                                // user name, and OK first opens AuthenActivity with the
                                // register-guest flag.
                                DialogHelper.showGuestAccountDialog(activity, new DialogHelper.DialogButtonListener() {
                                    @Override
                                    public void onDialogButton(View v) {
                                        int id = v.getId();
                                        if (id == R.id.btn_ok) {
                                            AnalyticsTracker
                                                    .trackEvent("guest_account_dialog", "click",
                                                            "ok");
                                            Intent intent = new Intent(activity, AuthenActivity.class);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putBoolean(AccountConstants.REGISTER_GUEST_EXTRA, true);
                                            intent.putExtras(mBundle);
                                            activity.startActivity(intent);
                                            // notify login successful
                                            Intent loginIntent = new Intent("com.splay.login.success");
                                            Bundle loginBundle = new Bundle();
                                            loginBundle.putParcelable("com.valraren.gamesdk.user", session);
                                            loginIntent.putExtras(loginBundle);
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(loginIntent);
                                            AppUtils.saveLastUserName(activity, session.userName);
                                        } else if (id == R.id.btn_guest_login) {
                                            AnalyticsTracker
                                                    .trackEvent("guest_account_dialog", "click",
                                                            "cancel");
                                            Intent loginIntent = new Intent("com.splay.login.success");
                                            Bundle loginBundle = new Bundle();
                                            loginBundle.putParcelable("com.valraren.gamesdk.user", session);
                                            loginIntent.putExtras(loginBundle);
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(loginIntent);
                                            AppUtils.saveLastUserName(activity, session.userName);
                                        }
                                    }
                                });
                            } else {
                                // notify login successful
                                Intent intent = new Intent("com.splay.login.success");
                                Bundle bundle = new Bundle();
                                // On this branch only, the email is blanked after saveSession has
                                // already run, so the broadcast session carries an empty email
                                // while the guest branches send theirs unchanged.
                                session.email = "";
                                bundle.putParcelable("com.valraren.gamesdk.user", session);
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                AppUtils.saveLastUserName(activity, session.userName);
                            }
                        }

                    } else {
                        switch (code) {
                            // For this code, the session is cleared and the locked-account dialog
                            // shows the server's message. Cancel clears the session again, and the
                            // call button opens a dialer with a fixed tel: URI.
                            case -48:
                                AnalyticsTracker.trackEvent("api_check_device", "error",
                                        "error: " + code);
                                sessionStore.clearSession();
                                DialogHelper.showLockedAccountDialog(activity, response.optString("message"),
                                        new DialogHelper.DialogButtonListener() {
                                            @Override
                                            public void onDialogButton(View v) {
                                                int id = v.getId();
                                                if (id == R.id.btn_cancel) {
                                                    AnalyticsTracker
                                                            .trackEvent("locked_account_dialog", "click",
                                                                    "cancel");
                                                    sessionStore.clearSession();
                                                } else if (id == R.id.btn_call) {
                                                    AnalyticsTracker
                                                            .trackEvent("locked_account_dialog", "click",
                                                                    "call_cskh");
                                                    // The resolveActivity check keeps startActivity from
                                                    // throwing ActivityNotFoundException when no dialer
                                                    // app is installed. A toast shows instead.
                                                    PackageManager pm = activity.getPackageManager();
                                                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                    callIntent.setData(Uri.parse("tel:0000000000"));
                                                    if (callIntent.resolveActivity(pm) != null) {
                                                        activity.startActivity(callIntent);
                                                    } else {
                                                        Toast.makeText(activity, activity.getString(R.string.dial_app_not_install), Toast
                                                                .LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        });
                                break;
                            // Any other failing code clears the session and opens the login screen
                            // for result 10024. CLEAR_TOP together with SINGLE_TOP reuses an
                            // AuthenActivity already on top instead of stacking a second one.
                            default:
                                AnalyticsTracker.trackEvent("api_check_device", "error",
                                        "error: " + code);
                                sessionStore.clearSession();
                                // start login activity
                                Intent loginIntent = new Intent(activity, AuthenActivity.class);
                                Bundle mBundle = new Bundle();
                                mBundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.loginMethods);
                                loginIntent.putExtras(mBundle);
                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                activity.startActivityForResult(loginIntent, 10024);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the handler, including a failed cast of loginMethods, ends
                    // with only a tracker event and a printed trace. No broadcast is sent and no
                    // login screen opens.
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        AnalyticsTracker.trackEvent("api_check_device", "error",
                                AppUtils.toEventLabel(e.getMessage() + ""));
                    }
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A failed device check request clears the stored session and opens the login screen for
     * result 10024. It reads config.loginMethods, so config must be non-null and hold an
     * ArrayList.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                if (error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                    AnalyticsTracker.trackEvent("api_check_device", "connection_error",
                            AppUtils.toEventLabel(error.getCause().getMessage() + ""));
                } else {
                    AnalyticsTracker
                            .trackEvent("api_check_device", "connection_error",
                                    "connection_error");
                }
                // when triggering an error, then reset session prefs
                sessionStore.clearSession();
                // start login activity
                Intent intent = new Intent(activity, AuthenActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.loginMethods);
                intent.putExtras(mBundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivityForResult(intent, 10024);
            }
        };
    }

    /**
     * Returns "" when the session store or the API client is missing. Otherwise it returns the URL
     * that GraphApi builds from the stored user id.
     */
    public String getAvatarLink() {
        String uri = "";
        if(sessionStore != null && apiClient != null) {
            uri = GraphApi.getAvatarUrl(sessionStore.getUserId());
        }
        return uri;
    }

    /**
     * Uses the stored access token. onUploadImageListener must be non-null because both callbacks
     * call it without a check.
     */
    public void uploadImage(String pathImageCanonical, OnUploadImageListener onUploadImageListener) {
        if(sessionStore != null && apiClient != null) {
            apiClient.uploadAvatar(sessionStore.getAccessToken(), pathImageCanonical, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    dismissLoading();
                    String messageSuccess = null;
                    AnalyticsTracker
                            .trackEvent("api_upload_image", "success",
                                    "success");
                    // No status field is checked: every response reaches onSuccess with its
                    // "message" value, or "" when the key is absent, because optString returns ""
                    // in that case.
                    messageSuccess = response.optString("message");
                    onUploadImageListener.onSuccess(messageSuccess);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoading();
                    if (error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                        AnalyticsTracker.trackEvent("api_upload_image", "connection_error",
                                AppUtils.toEventLabel(error.getCause().getMessage() + ""));
                    } else {
                        AnalyticsTracker
                                .trackEvent("api_upload_image", "connection_error",
                                        "connection_error");
                    }
                    onUploadImageListener.onError();
                }
            });
        } else {
            Toast.makeText(activity, activity.getString(R.string.invalid_session), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the dialog only when the activity is not finishing and the dialog is showing.
     * Exceptions, such as the one thrown when activity is null, are swallowed.
     */
    final void dismissLoading() {
        try {
            if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Carries the result of IpFetchTask back to the callback defined in init.
     */
    private interface IpCallback {
        void onIpReceived(String ip);
    }

    /**
     * Makes a blocking HTTPS read, so it runs only from IpFetchTask's worker thread. It returns ""
     * when offline or after any exception, and the reader is closed in finally on every path.
     */
    private static String fetchPublicIp() {
        if (AppUtils.isNetworkAvailable(activity)) {
            BufferedReader buf = null;
            try {
                URL whatismyip = new URL("https://checkip.amazonaws.com");
                buf = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
                // Only the first line is read. readLine returns null on an empty reply, so the
                // callback can receive null instead of "".
                return buf.readLine();
            } catch (Exception ex) {
            } finally {
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return "";
    }

    /**
     * A static nested class, so it holds no reference to an SDK object. onPostExecute hands the IP
     * to the callback on the main thread.
     */
    private static final class IpFetchTask extends AsyncTask<Void, Integer, String> {
        private IpCallback callback;

        public IpFetchTask(IpCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchPublicIp();
        }

        @Override
        protected void onPostExecute(String ip) {
            callback.onIpReceived(ip);
        }
    }

    /**
     * Play Services errors are printed and leave adInfo null. adInfo.getId then throws
     * NullPointerException, which is caught, so the method returns "" and stores nothing.
     */
    private static String fetchAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String id = "";
        try {
            // The id is saved in the session store here on the worker thread, which is why the
            // AsyncTask's onPostExecute has nothing left to do.
            id = adInfo.getId();
            // store google-advertisingId
            instance.sessionStore.setGoogleAdvertisingId(id);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return id;
    }
}
