/*
 * Builds and queues the SDK's server calls: account login and registration, password recovery,
 * profile and avatar updates, in-app purchase reports, ad lookups and ad event logging. One shared
 * instance, reached through getInstance, must be given a context and api keys by init before the
 * request methods run, because init fills the static Volley queue, session prefs, api key, base
 * and ads urls, and agency ids that they read. Each request method formats an endpoint url from
 * baseUrl, or adsUrl for ads, with the api key in the query. It then assembles POST fields with
 * device, agency and tracking values, sets a retry policy and adds the request to the queue, and
 * responses reach only the caller's listeners. getConfiguration first checks the base url in a
 * background task and swaps in a backup host when it cannot be reached. Requests that were given a
 * tag can be dropped with cancelRequests.
 */
package com.valraren.gamesdk.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.valraren.gamesdk.core.ApiRequest;
import com.valraren.gamesdk.utils.AccountConstants;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.splay.R;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphApi {
    static final String TAG = "d";
    /**
     * Static and shared across instances; it is filled by init from VolleyManager and stays null
     * until init has run, while every request method adds to it directly.
     */
    protected static RequestQueue requestQueue;
    /**
     * Created lazily by getInstance and returned to every later caller.
     */
    private static GraphApi instance;
    /**
     * Initial socket timeout in milliseconds given to DefaultRetryPolicy by most request methods;
     * uploadAvatar and fetchLpmAfterTransaction pass 30000 instead, and AppConfigCallback uses its
     * own literal.
     */
    private final int timeoutMs = 10000;
    /**
     * Host prefix for account, billing and config endpoints; init chooses it from the sandbox flag
     * or the api.url meta-data, and AppConfigCallback later replaces it with whatever host the
     * reachability check settles on.
     */
    public String baseUrl;
    /**
     * Host prefix for the ads endpoints; only the api.url meta-data replaces it, so sandbox mode
     * alone leaves ads calls on this default host.
     */
    private String adsUrl = "https://ads.gameservice.example";
    /**
     * Package-private so AppConfigCallback can put it into the config url; init picks the
     * production or the sandbox key.
     */
    String apiKey;
    private Context context;
    private SessionPrefs sessionInfo;
    private boolean sandbox;
    /**
     * Agency id sent with most requests; init keeps a value that is already set, otherwise it
     * takes the one stored in session prefs and then the local one.
     */
    private String agencyId;
    /**
     * Recomputed from the app on every init, unlike agencyId, which is kept once set.
     */
    private String localAgencyId;

    public GraphApi() {

    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * building an instance.
     */
    public static GraphApi getInstance() {
        if (instance == null) {
            synchronized (GraphApi.class) {
                if (instance == null)
                    instance = new GraphApi();
            }
        }
        return instance;
    }

    /**
     * Must run before any request method: it stores the context and session prefs, takes the
     * shared Volley queue, and reads the app's own manifest meta-data to pick sandbox or
     * production keys and hosts. It returns this so the call chains, as in getInstance().init(ctx,
     * prodKey, sandboxKey). Calling it again rereads everything except an agencyId that is already
     * set.
     */
    public final GraphApi init(Context context, String prodApiKey, String sandboxApiKey) {
        this.context = context;
        sessionInfo = SessionPrefs.getInstance(context);
        VolleyManager.getInstance(context);
        requestQueue = VolleyManager.getRequestQueue();
        try {
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled from the
            // manifest's application entries.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // no meta-data reads as an empty bundle: production, with no api.url
            Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
            if (bundle != null) {
                // A missing sandbox key reads as false, so production is the default.
                sandbox = bundle.getBoolean("sandbox");
                // agencyId is resolved only while it is still empty, from session prefs first and
                // then the local agency id, so a value set by an earlier init or stored in prefs
                // is never replaced by the local one.
                if (agencyId == null || TextUtils.isEmpty(agencyId)) {
                    agencyId = sessionInfo.getAgencyId();
                    if (TextUtils.isEmpty(agencyId)) {
                        agencyId = AppUtils.getLocalAgencyId(context);
                    }
                }
                // Read on its own so requests can send both the resolved agencyId and the app's
                // local id, which differ whenever prefs hold another id.
                localAgencyId = AppUtils.getLocalAgencyId(context);
                // Sandbox picks the sandbox key and the staging host, otherwise the production key
                // and host are used; the host can still be replaced by api.url just below.
                if (sandbox) {
                    apiKey = sandboxApiKey;
                    baseUrl = "http://staging.gameservice.example";
                } else {
                    apiKey = prodApiKey;
                    baseUrl = "https://gameservice.example";
                }
                // api.url points the api and the ads calls at another server
                String apiUrl = bundle.getString("api.url");
                // This is applied after the sandbox choice, so it overrides either host while
                // apiKey still follows the sandbox flag; an empty value counts as absent.
                if (!TextUtils.isEmpty(apiUrl)) {
                    baseUrl = apiUrl;
                    adsUrl = apiUrl;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // meta-data unavailable: the api stays unconfigured
        } catch (NullPointerException e) {
            // meta-data unavailable: the api stays unconfigured
        }
        return this;
    }

    /**
     * Returns true only when there is a connected active network and a GET to url answers HTTP 200
     * within the 3000 ms connect and read timeouts. No network, another status or any exception
     * gives false. It blocks, so it is only called from UrlResolveTask's background step.
     */
    private static boolean isUrlReachable(Context context, String url) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL(url).openConnection());
                urlc.setRequestProperty("User-Agent", "Android Application");
                urlc.setConnectTimeout(3000);
                urlc.setReadTimeout(3000);
                urlc.connect();
                // A 404 or 500, for example, counts as unreachable just like a timeout does.
                return urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (IOException e) {
                // treated as unreachable
            } catch (Exception e) {
                // treated as unreachable
            }
        }
        return false;
    }

    /**
     * Access token and agency id travel in the query, and the body carries buildCommonParams. If
     * agencyId is null, String.format writes the text null into the url. No tag is set, so
     * cancelRequests cannot single this call out.
     */
    public final void getInAppProducts(String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%1$s/billingapi/server/get_inapp_product.aspx?api_key=%2$s&access_token=%3$s&agency_id=%4$s", baseUrl, apiKey, accessToken, agencyId);
        ApiRequest request = new ApiRequest(Request.Method.POST, url, buildCommonParams(), listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Keeps Volley from storing or reusing a cached response, so each call reaches the server.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Resolves baseUrl, then loads the client config from it.
     */
    public final void getConfiguration(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The task checks the current baseUrl off the main thread, then AppConfigCallback stores
        // the host it settles on and posts the config request, so the listeners fire only after
        // both steps. A new task is built on each call because an AsyncTask instance can execute
        // only once.
        new UrlResolveTask(new AppConfigCallback(this, listener, errorListener), baseUrl).execute();
    }

    /**
     * Shared field set for getInAppProducts and the config request: client version, device id when
     * a context exists, os, tracking id, and the two agency ids only when non-empty. It needs init
     * to have run, because sessionInfo is read unconditionally.
     */
    final Map<String, String> buildCommonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("client_version", AppUtils.getClientVersion(context));
        if (context != null)
            params.put("device_id", AppUtils.getDeviceId(context));
        params.put("device_os", "android");
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        if (!TextUtils.isEmpty(agencyId)) {
            params.put("agency_id", agencyId);
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params.put("local_agency_id", localAgencyId);
        }
        return params;
    }

    /**
     * Sends only device, tracking and agency fields, without the client version and os that
     * buildCommonParams adds; no tag is set.
     */
    public final void checkDevice(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%1$s/accountapiv4/server/check_device?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("device_id", AppUtils.getDeviceId(context));
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        if (!TextUtils.isEmpty(agencyId)) {
            params.put("agency_id", agencyId);
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params.put("local_agency_id", localAgencyId);
        }
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * The tag lets cancelRequests(tag) drop this call while it is queued or in flight.
     */
    public final void login(String tag, String username, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%1$s/accountapiv4/server/login?api_key=%2$s", baseUrl, apiKey);
        ApiRequest request = new ApiRequest(Request.Method.POST, url, buildLoginParams(username, password), listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * Null or empty username and password are left out rather than sent blank. The device, os,
     * carrier, version, agency and tracking fields are always filled.
     */
    private Map<String, String> buildLoginParams(String username, String password) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(username))
            params.put("username", username);
        if (!TextUtils.isEmpty(password))
            params.put("password", password);
        params.put("device_id", AppUtils.getDeviceId(context));
        params.put("device_os", "android");
        params.put("device_os_version", AccountConstants.OS_VERSION);
        params.put("carrier", AppUtils.getCarrier(context));
        params.put("client_version", AppUtils.getClientVersion(context));
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId)) {
            params.put("local_agency_id", localAgencyId);
        }
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        return params;
    }

    //-----------------------------------------------fast-login----------------------------------------------
    public final void fastLogin(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%1$s/accountapiv4/server/fast_login.aspx?api_key=%2$s", baseUrl, apiKey);
        // Passing two empty strings makes buildLoginParams omit both credential keys, leaving a
        // device-only login body.
        ApiRequest request = new ApiRequest(Request.Method.POST, url, buildLoginParams("", ""), listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    //------------------------------_oauth-facebook------------------------------------------------------
    public final void loginWithFacebook(String tag, String facebookId, String email, String facebookUserName, String facebookName, String facebookGender, String facebookToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Each social-account field is optional and is skipped when empty, apart from
        // facebookName, which always gets a value.
        String url = String.format("%1$s/accountapiv4/server/oauth_facebook.aspx?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(facebookId))
            params.put("facebookId", facebookId);
        if (!TextUtils.isEmpty(email))
            params.put("email", email);
        if (!TextUtils.isEmpty(facebookUserName))
            params.put("facebookUserName", facebookUserName);
        // The name falls back to the user name, for example an empty name with user name player1
        // sends facebookName=player1; if both are empty, the user name argument is sent as it is.
        if (!TextUtils.isEmpty(facebookName))
            params.put("facebookName", facebookName);
        else
            params.put("facebookName", facebookUserName);
        if (!TextUtils.isEmpty(facebookGender))
            params.put("facebookGender", facebookGender);
        if (!TextUtils.isEmpty(facebookToken))
            params.put("facebookToken", facebookToken);
        params.put("device_id", AppUtils.getDeviceId(context));
        params.put("device_os", "android");
        params.put("device_os_version", AccountConstants.OS_VERSION);
        params.put("carrier", AppUtils.getCarrier(context));
        params.put("client_version", AppUtils.getClientVersion(context));
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId))
            params.put("local_agency_id", localAgencyId);
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }
    //---------------------------------create_info_google-------------------------------------------------------

    public final void createGoogleInfo(String tag, String googleId, String googleEmail,
                                       String googleName, Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        // With no network, a short toast is shown instead and neither listener is called, so a
        // caller waiting for a callback gets none.
        if (AppUtils.isNetworkAvailable(context)) {
            String url = String.format("%1$s/accountapiv4/server/create_info_google?api_key=%2$s", baseUrl, apiKey);
            Map<String, String> params = new HashMap<>();
            if (!TextUtils.isEmpty(googleId))
                params.put("googleId", googleId);
            if (!TextUtils.isEmpty(googleEmail))
                params.put("googleEmail", googleEmail);
            if (!TextUtils.isEmpty(googleName))
                params.put("googleName", googleName);
            params.put("device_id", AppUtils.getDeviceId(context));
            params.put("device_os", "android");
            params.put("device_os_version", AccountConstants.OS_VERSION);
            params.put("carrier", AppUtils.getCarrier(context));
            params.put("client_version", AppUtils.getClientVersion(context));
            if (!TextUtils.isEmpty(agencyId))
                params.put("agency_id", agencyId);
            if (!TextUtils.isEmpty(localAgencyId))
                params.put("local_agency_id", localAgencyId);
            params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
            ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setTag(tag);
            requestQueue.add(request);
        } else {
            Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    //-------------------------------------------register---------------------------------------------------

    public final void register(String tag, String username, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Username and password are sent as given, even when empty, unlike login's optional
        // fields; no carrier or client version is added.
        String url = String.format("%1$s/accountapiv4/server/register?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("device_id", AppUtils.getDeviceId(context));
        params.put("device_os", "android");
        params.put("device_os_version", AccountConstants.OS_VERSION);
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId))
            params.put("local_agency_id", localAgencyId);
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    //---------------------------------register_mobile-------------------------------------------------------
    public final void registerMobile(String tag, String mobile, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Same offline rule as createGoogleInfo: only the toast, no listener call.
        if (AppUtils.isNetworkAvailable(context)) {
            String url = String.format("%1$s/accountapiv4/server/register_mobile.aspx?api_key=%2$s", baseUrl, apiKey);
            Map<String, String> params = new HashMap<>();
            params.put("mobile", mobile);
            params.put("password", password);
            params.put("device_id", AppUtils.getDeviceId(context));
            params.put("device_os", "android");
            params.put("device_os_version", AccountConstants.OS_VERSION);
            if (!TextUtils.isEmpty(agencyId))
                params.put("agency_id", agencyId);
            if (!TextUtils.isEmpty(localAgencyId))
                params.put("local_agency_id", localAgencyId);
            params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
            ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setTag(tag);
            requestQueue.add(request);
        } else {
            Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    //---------------------------------register_mobile_active----------------------------
    public final void registerMobileActive(String tag, String mobile, String password, String otp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Repeats registerMobile's fields with an added otp. There is no network pre-check here,
        // so an offline failure is left to Volley and the error listener.
        String url = String.format("%1$s/accountapiv4/server/register_mobile_active.aspx?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("device_id", AppUtils.getDeviceId(context));
        params.put("device_os", "android");
        params.put("device_os_version", AccountConstants.OS_VERSION);
        params.put("otp", otp);
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId)) {
            params.put("local_agency_id", localAgencyId);
        }
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    //---------------------------------logout-----------------------------------------------------------------
    public final void logout(String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sends the user id with device, agency and tracking fields. It is untagged, so it cannot
        // be cancelled by tag.
        String url = String.format("%1$s/accountapiv4/server/logout?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("device_id", AppUtils.getDeviceId(context));
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId)) {
            params.put("local_agency_id", localAgencyId);
        }
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    //---------------------------------update_profile-----------------------------------------------------
    public final void updateProfile(String tag, String userId, String username, String password, String email,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Every user-supplied field is optional, and an empty one is left out: only email set, for
        // example, sends email plus the device, os, carrier, agency and tracking fields.
        String url = String.format("%1$s/accountapiv4/server/update_profile.aspx?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(userId))
            params.put("user_id", userId);
        if (!TextUtils.isEmpty(username))
            params.put("username", username);
        if (!TextUtils.isEmpty(password))
            params.put("password", password);
        if (!TextUtils.isEmpty(email))
            params.put("email", email);
        params.put("device_id", AppUtils.getDeviceId(context));
        params.put("device_os", "android");
        params.put("device_os_version", AccountConstants.OS_VERSION);
        params.put("carrier", AppUtils.getCarrier(context));
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId)) {
            params.put("local_agency_id", localAgencyId);
        }
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    //-------------------------------In-App Purchase----------------------------------------------------------

    public final void reportInappPurchase(String tag, String accessToken, String partnerInfo, String amount, String transactionId,
                                          String description, String verificationInfo, Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener) {
        // Same offline rule as createGoogleInfo: only the toast, no listener call.
        if (AppUtils.isNetworkAvailable(context)) {
            // The access token goes into the query before the api key. Amount, transaction id,
            // description, verification and partner info go into the body as given, with no empty
            // checks.
            String url = String.format("%1$s/billingapiv4/server/from_inapp.aspx?access_token=%2$s&api_key=%3$s", baseUrl, accessToken, apiKey);
            Map<String, String> params = new HashMap<>();
            params.put("amount", amount);
            params.put("transaction_id", transactionId);
            params.put("description", description);
            params.put("device_os", "android");
            params.put("verification_info", verificationInfo);
            params.put("device_id", AppUtils.getDeviceId(context));
            params.put("partner_info", partnerInfo);
            if (!TextUtils.isEmpty(agencyId))
                params.put("agency_id", agencyId);
            if (!TextUtils.isEmpty(localAgencyId))
                params.put("local_agency_id", localAgencyId);
            params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
            ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setTag(tag);
            requestQueue.add(request);
        } else {
            Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a three-level cdn path from a numeric user id: the id divided by 1000000, then by
     * 1000, then the id itself, with BigInteger keeping ids beyond long range exact. For example,
     * 123456789 gives .../123/123456/123456789/123456789.png.200.200.cache. A null or non-numeric
     * id throws inside the try, and the result is empty.
     */
    public static String getAvatarUrl(String userId) {
        String avatar = "";
        try {
            BigInteger _userId = new BigInteger(userId);
            avatar = "http://cdn.gameservice.example/avatar/account/";
            // Integer division truncates, so id 1234 gives 0 here and 1 on the next line.
            avatar = avatar + _userId.divide(new BigInteger("1000000")) + "/";
            avatar = avatar + _userId.divide(new BigInteger("1000")) + "/";
            avatar = avatar + _userId + "/";
            avatar = avatar + _userId + ".png.200.200.cache";
        } catch (Exception e) {
            avatar = "";
        }
        return avatar;
    }

    public final void getUserInfoByName(String tag, String username, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        // Sends no device fields, only the username when non-empty plus agency and tracking
        // values.
        String url = String.format("%1$s/accountapiv4/server/get_user_info_by_name.aspx?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(username))
            params.put("username", username);
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId))
            params.put("local_agency_id", localAgencyId);
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    public final void startForgotByMobile(String tag, String username, String hideMobile,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener) {
        // Step 1 of three calls to the same forgot_by_mobile endpoint. The steps differ in the
        // step field: step 2 adds otp, and step 3 adds otp and new_password. Username and
        // hidemobile go with every step.
        String url = String.format("%1$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("step", "1");
        params.put("hidemobile", hideMobile);
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId))
            params.put("local_agency_id", localAgencyId);
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    public final void forgotByEmail(String tag, String username,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        // A single request carrying username, agency and tracking fields, with no step field,
        // unlike the mobile flow.
        String url = String.format("%1$s/accountapiv4/server/forgot_by_email.aspx?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId))
            params.put("local_agency_id", localAgencyId);
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    public final void verifyForgotOtp(String tag, String username, String otp, String hideMobile,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // Step 2 sends the step 1 fields plus the otp.
        String url = String.format("%1$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("step", "2");
        params.put("otp", otp);
        params.put("hidemobile", hideMobile);

        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);

        if (!TextUtils.isEmpty(localAgencyId))
            params.put("local_agency_id", localAgencyId);
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    public final void resetForgotPassword(String tag, String username, String otp,
                                          String hideMobile, String newPassword,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener) {
        // Step 3 sends the same otp again together with new_password.
        String url = String.format("%1$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2$s", baseUrl, apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("step", "3");
        params.put("otp", otp);
        params.put("hidemobile", hideMobile);
        params.put("new_password", newPassword);

        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);

        if (!TextUtils.isEmpty(localAgencyId))
            params.put("local_agency_id", localAgencyId);
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    public final void uploadAvatar(String accessToken, String imageBase64,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        // Same offline rule as createGoogleInfo: only the toast, no listener call.
        if (AppUtils.isNetworkAvailable(context)) {
            // Api key and token go in both the query and the body. The image is a base64 string in
            // ibase64, and the 30000 ms timeout, three times the usual, gives that larger body
            // more time. No agency or tracking fields are sent.
            String url = String.format("%1$s/accountapiv4/server/upload_image.aspx?api_key=%2$s&access_token=%3$s", baseUrl, apiKey, accessToken);
            Map<String, String> params = new HashMap<>();
            params.put("api_key", apiKey);
            params.put("access_token", accessToken);
            params.put("ibase64", imageBase64);

            ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        } else {
            Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }

    }

    public final void fetchAdLpm(String tag, String accessToken,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        // Targets adsUrl rather than baseUrl, so only the api.url meta-data moves it. With null
        // params, everything travels in the query of this GET.
        String url = String.format("%1$s/ads/v1/lpm?api_key=%2$s&access_token=%3$s",
                adsUrl, apiKey, accessToken);
        ApiRequest request = new ApiRequest(Request.Method.GET, url,
                null, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    public final void fetchLpmAfterTransaction(String tag, String accessToken, String lastTransactionId,
                                               Response.Listener<JSONObject> listener,
                                               Response.ErrorListener errorListener) {
        // Same lpm path as fetchAdLpm, but as a POST: lastTransactionId goes in the query and
        // again as transaction_id in the body, with device and agency fields and a 30000 ms
        // timeout.
        String url = String.format("%1$s/ads/v1/lpm?api_key=%2$s&access_token=%3$s&lastTransactionId=%4$s",
                adsUrl, apiKey, accessToken, lastTransactionId);
        Map<String, String> params = new HashMap<>();
        params.put("api_key", apiKey);
        params.put("transaction_id", lastTransactionId);
        params.put("access_token", accessToken);
        params.put("device_id", AppUtils.getDeviceId(context));
        params.put("device_os", "android");
        if (!TextUtils.isEmpty(agencyId))
            params.put("agency_id", agencyId);
        if (!TextUtils.isEmpty(localAgencyId))
            params.put("local_agency_id", localAgencyId);
        params.put("tracking_id", sessionInfo.getGoogleAdvertisingId());
        ApiRequest request = new ApiRequest(Request.Method.POST, url, params, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        requestQueue.add(request);
    }

    public final void trackAdEvent(String eventName,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener,
                                   boolean isEmailOnly
    ) {

        // Values mix strings and a boolean, so this map goes through the ApiRequest constructor
        // that takes the url, map and api key, with no HTTP method argument. Unlike the account
        // calls, only agency_id is added here, not local_agency_id.
        Map<String, Object> params = new HashMap<>();
        params.put("clientIp", sessionInfo.getClientIp());
        params.put("platform", "android");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressWarnings("deprecation") NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only on an active wifi network; with no active network, wifi is sent as false.
        params.put("wifi", activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
        params.put("operatorName", AppUtils.getOperatorName(context));
        params.put("carrier", AppUtils.getCarrier(context));
        // Records the same log url that the request below is posted to.
        params.put("orignalUrl", adsUrl + "/ads/v1/log");
        params.put("deviceType", Build.MODEL);
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("userAgent", System.getProperty("http.agent"));
        params.put("httpReferrer", "");
        params.put("advertisingId", sessionInfo.getGoogleAdvertisingId());
        // account id and name are only sent when isEmailOnly is false
        if (!isEmailOnly) {
            // Both values come from session prefs, so they reflect whichever user was stored last.
            params.put("accountId", sessionInfo.getUserId());
            params.put("accountName", sessionInfo.getUserName());
        }
        if (!TextUtils.isEmpty(agencyId)) {
            params.put("agency_id", agencyId);
        }
        params.put("deepLink", "");
        params.put("eventName", eventName);
        params.put("appflyersId", sessionInfo.getAppsFlyerId());
        params.put("packageName", sessionInfo.getPackageName());
        ApiRequest request = new ApiRequest(adsUrl + "/ads/v1/log", params, apiKey, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Drops every queued or running request whose tag matches. It does nothing before init, while
     * the queue is still null, and Volley rejects a null tag with IllegalArgumentException.
     */
    public static void cancelRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Receives the url chosen by UrlResolveTask on the main thread, either the checked url or the
     * backup host; getConfiguration uses AppConfigCallback as the implementation.
     */
    public interface UrlResolveCallback {
        void onResolved(String resolvedUrl);
    }

    /**
     * Inner class so it can read the outer instance's context for the network check;
     * doInBackground picks the url and onPostExecute hands it to the callback.
     */
    public final class UrlResolveTask extends AsyncTask {
        private String url;
        private UrlResolveCallback callback;

        public UrlResolveTask(UrlResolveCallback callback, String url) {
            this.callback = callback;
            this.url = url;
        }

        // falls back to the backup host when the given url cannot be reached
        @Override
        protected final Object doInBackground(Object[] params) {
            // This blocks for up to the connect and read timeouts, so it must stay in this
            // background method, because a network call on the main thread throws
            // NetworkOnMainThreadException.
            boolean urlOkay = isUrlReachable(context, url);
            if (!urlOkay)
                url = "https://backup.gameservice.example";
            // The result is always a non-null string. A null url, as when init left baseUrl unset,
            // fails inside isUrlReachable and also ends on the backup host.
            return url;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because doInBackground only returns a String.
            String baseUrl = (String) result;
            callback.onResolved(baseUrl);
        }
    }
}
