/*
 * Fans each game analytics event out to Firebase Analytics and the Facebook app-event logger, and
 * for some events also to AppsFlyer and the SDK's GraphApi ad-event endpoint. init stores the
 * application context and creates the three tracker handles in static fields, and every tracking
 * method then reads those fields, so init must run before any tracking call. Only trackEvent
 * checks for a missing setup; the other methods throw NullPointerException when a handle they use
 * is null. Each method builds a separate payload per provider, because Firebase and Facebook each
 * take a Bundle with their own parameter keys and AppsFlyer takes a Map.
 */
package com.valraren.gamesdk.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage analytics tracker including AppsFlyer, Facebook App Event, Firebase Analytics
 */
public class AnalyticsTracker {
    static final String tag = "a";

    /**
     * Holds the application context taken in init rather than the caller's Activity; isInitialized
     * reports whether init has run by testing this field for null.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * These tracker handles are filled by initTrackers and stay null until then; every tracking
     * method except trackEvent uses them without a null check.
     */
    private static AppsFlyerLib appsFlyer;
    private static AppEventsLogger facebookLogger;
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Reports one screen view to two providers. Firebase gets the screen set on the activity with
     * no class-name override, plus a select_content event whose item id is the screen name and
     * whose content type is the fixed word screen. Facebook gets a viewed-content event carrying
     * the screen name as its content type.
     */
    public static void trackScreen(Activity activity, String screenName){
        GameConfig.init();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, screenName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");

        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
        firebaseAnalytics.logEvent("select_content", bundle);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, screenName);

        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params);
    }

    public static boolean isInitialized(){
        return appContext != null;
    }
    /**
     * Initialize the module
     */
    public static void init(Context context){
        // The tracker handles are created from this stored context, so the assignment must come
        // before initTrackers.
        appContext = context.getApplicationContext();
        initTrackers();
    }
    /**
     * Initialize third party trackers
     */
    @SuppressLint("MissingPermission")
    private static synchronized void initTrackers() {
        // Any exception from the three factories is swallowed. A failure leaves that handle and
        // every handle after it unassigned, so they are null after a first init, while
        // isInitialized still returns true.
        try{

            firebaseAnalytics=FirebaseAnalytics.getInstance(appContext);
            facebookLogger=AppEventsLogger.newLogger(appContext);
            appsFlyer=AppsFlyerLib.getInstance();


        }
        catch (Exception e){
        }
    }



    /**
     * Tracking resource updating action
     * @param isSuccess flag for complete or error event
     */
    public static void trackUpdateResourceStart(String characterName, boolean isSuccess)
    {
        // Facebook gets the outcome as the int flag fb_success. Firebase gets it as a long 1 or 0
        // under VALUE here, whereas the completion method puts it under SUCCESS.
        Bundle facebookBundle = new Bundle();
        facebookBundle.putInt("fb_success", isSuccess ? 1 : 0);
        facebookLogger.logEvent("fb_mobile_update_resource_start", facebookBundle);

        Bundle bundle = new Bundle();
        bundle.putString("character", characterName);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, isSuccess ? 1 : 0);
        firebaseAnalytics.logEvent("update_resource_start", bundle);
    }

    /**
     * Tracking resource updating action
     * @param isSuccess flag for complete or error event
     */
    public static void trackUpdateResourceComplete(String characterName,boolean isSuccess)
    {
        // Same shape as the start event, but Firebase carries the outcome under SUCCESS. For
        // example, isSuccess false sends fb_success 0 to Facebook and success 0 to Firebase.
        Bundle facebookBundle = new Bundle();
        facebookBundle.putInt("fb_success", isSuccess ? 1 : 0);
        facebookLogger.logEvent("fb_mobile_update_resource_completed", facebookBundle);

        Bundle bundle = new Bundle();
        bundle.putString("character", characterName);
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, isSuccess ? 1 : 0);
        firebaseAnalytics.logEvent("update_resource_complete", bundle);
    }

    /**
     * Set user id
     */
    public static void setUser(String registrationType,String userId)
    {
        // The user id and registration source go through static Facebook calls, which need no
        // logger instance. The source is then mirrored as a Firebase user property under the same
        // name, so firebaseAnalytics must already be set.
        AppEventsLogger.setUserID(userId);

        Bundle params = new Bundle();
        params.putString("registration_source", registrationType);

        AppEventsLogger.updateUserProperties(params, null);

        firebaseAnalytics.setUserProperty("registration_source", registrationType);
    }

    /**
     * Called when a user registers an account
     * @param method registration method
     * @param isNew 1 for a new account, anything else for an existing one
     */
    public static void trackRegistration(String method, int isNew) {
        // The standard registration events come first: Facebook completed-registration, AppsFlyer
        // af_complete_registration and Firebase sign_up, each carrying the method.
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);



        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_registration_method", method);
        // The AppsFlyer context is taken from FacebookSdk, not from appContext, in this and every
        // other AppsFlyer call in this class.
        appsFlyer.trackEvent(FacebookSdk.getApplicationContext(), "af_complete_registration", eventValue);

        Bundle bundleFirebase = new Bundle();
        bundleFirebase.putString(FirebaseAnalytics.Param.METHOD, method);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundleFirebase);

        // The same three payloads are reused under the custom name vtc_complete_registration,
        // which is also reported to the GraphApi ad-event endpoint.
        facebookLogger.logEvent("vtc_complete_registration", params);
        appsFlyer.trackEvent(FacebookSdk.getApplicationContext(), "vtc_complete_registration", eventValue);
        firebaseAnalytics.logEvent("vtc_complete_registration", bundleFirebase);

        GraphApi.getInstance().trackAdEvent(
                "vtc_complete_registration",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply's code, message and data are read but not passed on. A missing
                        // or mistyped key raises JSONException, which is caught, so the callback
                        // returns quietly.
                        try {
                            int code = response.getInt("code");
                            String message = response.getString("message");
                            String data = response.getString("data");
                        } catch (JSONException e) {
                        }

                    }
                },
                new Response.ErrorListener() {
                    // Network and server errors are dropped here; this method returns void, so the
                    // caller is never told of a failed report.
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    }
                },
                false
        );
        // Only exactly 1 counts as a new account. isNew 1 sends the _new variant to all four
        // destinations, while 0, 2 or -1 all send the _old variant.
        if (isNew == 1) {

            facebookLogger.logEvent("vtc_complete_registration_new", params);
            appsFlyer.trackEvent(FacebookSdk.getApplicationContext(), "vtc_complete_registration_new", eventValue);
            firebaseAnalytics.logEvent("vtc_complete_registration_new", bundleFirebase);

            // Same GraphApi report as the one above, under the new-account event name.
            GraphApi.getInstance().trackAdEvent(
                    "vtc_complete_registration_new",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                String data = response.getString("data");
                            } catch (JSONException e) {
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    },
                    false
            );

        } else {

            facebookLogger.logEvent("vtc_complete_registration_old", params);
            appsFlyer.trackEvent(FacebookSdk.getApplicationContext(), "vtc_complete_registration_old", eventValue);
            firebaseAnalytics.logEvent("vtc_complete_registration_old", bundleFirebase);

            GraphApi.getInstance().trackAdEvent(
                    "vtc_complete_registration_old",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                String message = response.getString("message");
                                String data = response.getString("data");
                            } catch (JSONException e) {
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    },
                    false
            );

        }
    }

    /**
     * Called when an existing user logs in.
     * @param method login method
     */
    public static void trackLogin(String method) {
        // Login goes to Facebook as the custom fb_login event with a method key, and to Firebase
        // as its standard login event; AppsFlyer is not told.
        Bundle facebookBundle = new Bundle();
        facebookBundle.putString("method", method);
        facebookLogger.logEvent("fb_login", facebookBundle);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Called when the first level is completed.
     */
    public static void trackFirstLevel(String characterName, boolean isSuccess)
    {
        // The character name serves as the Facebook content id and as the Firebase character
        // parameter.
        Bundle facebookBundle = new Bundle();
        facebookBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, characterName);
        facebookBundle.putInt("fb_success", isSuccess ? 1 : 0);
        facebookLogger.logEvent("vtc_complete_first_level", facebookBundle);

        Bundle bundle = new Bundle();
        bundle.putString("character", characterName);
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, isSuccess ? 1 : 0);
        // Firebase receives two events from one bundle, its standard tutorial_begin and the custom
        // vtc_complete_first_level, so a first-level completion also counts as a tutorial start
        // there.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);
        firebaseAnalytics.logEvent("vtc_complete_first_level", bundle);

        // AppsFlyer gets the same data as a Map with af_ keys, with success as an Integer 1 or 0.
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_content_id", characterName);
        eventValue.put("af_success", isSuccess ? 1 : 0);
        appsFlyer.trackEvent(FacebookSdk.getApplicationContext(), "vtc_complete_first_level", eventValue);
    }

    /**
     * Called when the tutorial starts.
     */
    public static void trackTutorialStart(String characterName, boolean isSuccess)
    {
        // Only Facebook and Firebase are told of a tutorial start. Firebase logs the same standard
        // tutorial_begin that trackFirstLevel also sends.
        Bundle facebookBundle = new Bundle();
        facebookBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, characterName);
        facebookBundle.putInt("fb_success", isSuccess ? 1 : 0);
        facebookLogger.logEvent("fb_mobile_tutorial_start", facebookBundle);

        Bundle bundle = new Bundle();
        bundle.putString("character", characterName);
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, isSuccess ? 1 : 0);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);
    }

    /**
     * tutorial completed
     */
    public static void trackTutorialCompletion(String characterName, boolean isSuccess)
    {
        // Each of the three providers logs the completion twice: once under its standard
        // tutorial-completion name and once as vtc_complete_tutorial. Each pair shares one
        // payload.
        Bundle facebookBundle = new Bundle();
        facebookBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, characterName);
        facebookBundle.putInt("fb_success", isSuccess ? 1 : 0);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, facebookBundle);
        facebookLogger.logEvent("vtc_complete_tutorial", facebookBundle);

        Bundle bundle = new Bundle();
        bundle.putString("character", characterName);
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, isSuccess ? 1 : 0);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
        firebaseAnalytics.logEvent("vtc_complete_tutorial", bundle);

        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_content_id", characterName);
        eventValue.put("af_success", isSuccess ? 1 : 0);
        appsFlyer.trackEvent(FacebookSdk.getApplicationContext(), "af_tutorial_completion", eventValue);
        appsFlyer.trackEvent(FacebookSdk.getApplicationContext(), "vtc_complete_tutorial", eventValue);
    }

    /**
     * trigger over tutorial
     */
    public static void trackOverTutorial(String level, boolean isSuccess)
    {
        // The level string fills the slots the other tutorial methods use for the character name,
        // including the Firebase key character.
        Bundle facebookBundle = new Bundle();
        facebookBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, level);
        facebookBundle.putInt("fb_success", isSuccess ? 1 : 0);
        facebookLogger.logEvent("vtc_complete_over_tutorial", facebookBundle);

        Bundle bundle = new Bundle();
        bundle.putString("character", level);
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, isSuccess ? 1 : 0);
        firebaseAnalytics.logEvent("vtc_complete_over_tutorial", bundle);

        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_content_id", level);
        eventValue.put("af_success", isSuccess ? 1 : 0);
        appsFlyer.trackEvent(FacebookSdk.getApplicationContext(), "vtc_complete_over_tutorial", eventValue);
    }

    /**
     * Called when begin checkout
     */
    public static void trackBeginCheckout(String contentId, String contentType) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        // The currency is fixed to VND for both providers whatever the content, and no amount is
        // sent.
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "VND");
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, params);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, contentType);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "VND");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
    }

    /**
     * Tracking event for items
     * @param key : key of action
     */
    public static void trackItemEvent(String key, String id,String name,String value,String unit){
        // Goes to Firebase only. The caller's key becomes the event name unchanged, value is sent
        // as a string under VALUE rather than as a number, and unit fills the currency slot.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, name);
        bundle.putString(FirebaseAnalytics.Param.VALUE, value);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, unit);
        firebaseAnalytics.logEvent(key, bundle);
    }

    /**
     * Called when a user reaches a certain level in the application.
     * @param levelID : The value uniquely identifying the level achieved
     * @param characterName : name of the character
     */
    public static void trackLevelUp(long levelID,String characterName) {

        // Facebook takes the level as a string. Firebase gets it as a long plus a derived name, so
        // level 5 is sent as 5 and as level_5.
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, String.valueOf(levelID));
        params.putString("character", characterName);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);

        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, levelID);
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, "level_" + levelID);
        bundle.putString("character", characterName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    /**
     *User spends any virtual currency in game
     * @param valueToSum value.
     */
    public static void trackSpendCurrency(String contentId, String contentType,double valueToSum){

        // valueToSum is passed as Facebook's summed event value and as Firebase's double VALUE; on
        // the Firebase side, contentType becomes the virtual currency name.
        Bundle facebookBundle = new Bundle();
        facebookBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        facebookBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, valueToSum,facebookBundle);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, contentType);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE,valueToSum);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
    }

    public static void trackEvent(String eventName, String action, String label) {
        GameConfig.init();
        // Unlike the other methods, this one does nothing, rather than throwing, when init has not
        // run or the Firebase handle was not created.
        if (appContext != null && firebaseAnalytics != null) {

            // For Firebase, label, action and eventName map to item id, item name and content
            // type. Facebook receives only label and eventName, without the action.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventName);

            firebaseAnalytics.logEvent("select_content", bundle);
            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, label);
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, eventName);

            facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT,params);
        }
    }
}
