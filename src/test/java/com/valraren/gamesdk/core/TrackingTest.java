/*
 * Tests the SDK's Facebook invite and share flows, avatar upload, once-only tracking events,
 * static log calls made before init, the device id and the config fallback. No Facebook screen is
 * really shown. answerFacebook checks which intent action the game started, answers it through the
 * inherited answer helper and forwards the result to SplayGameSDK.handleActivityResult, as the
 * game would. Listener callbacks append to the shared results list, so a test reads them in
 * arrival order. Server effects are checked through the inherited test server, by its recorded
 * events and accounts or by posting to it directly.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.callback.OnInviteFacebookListener;
import com.valraren.gamesdk.callback.OnPostFacebookListener;
import com.valraren.gamesdk.callback.OnUploadImageListener;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackingTest extends SdkTestCase {
    /**
     * Collects the listeners' callbacks in arrival order; JUnit creates a new instance for each
     * test method, so every test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    private final OnInviteFacebookListener inviteListener = new OnInviteFacebookListener() {
        @Override
        public void onSuccess(String requestId, int count) {
            // A success is recorded as requestId:count, for example req-7:2 for one request sent
            // to two recipients.
            results.add(requestId + ":" + count);
        }

        @Override
        public void onError(String error) {
            results.add(error);
        }
    };

    private final OnPostFacebookListener postListener = new OnPostFacebookListener() {
        @Override
        public void onSuccess(String message) {
            results.add(message);
        }

        @Override
        public void onError(String error) {
            results.add(error);
        }
    };

    // answers the Facebook screen the game started, then hands the result on as the game's onActivityResult does
    private Intent answerFacebook(String action, int resultCode, Intent data) {
        // The action check confirms that the SDK started the expected Facebook screen; its
        // requestCode is passed back unchanged, as the game's onActivityResult would receive it.
        ShadowActivity.IntentForResult started = shadowOf(game).peekNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        answer(game, resultCode, data);
        SplayGameSDK.handleActivityResult(started.requestCode, resultCode, data);
        return started.intent;
    }

    private Intent facebookUser() {
        // These are the extras a successful Facebook login hands back in these tests: id fb-42,
        // name Bob and an email.
        return new Intent().putExtra(LoginManager.EXTRA_ID, "fb-42").putExtra(LoginManager.EXTRA_NAME, "Bob")
                .putExtra(LoginManager.EXTRA_EMAIL, "bob@example.com");
    }

    private int sent(String eventName) {
        int count = 0;
        for (JSONObject event : server.events()) {
            if (eventName.equals(event.optString("eventName"))) {
                count++;
            }
        }
        return count;
    }

    private void logIn(SplayGameSDK sdk, String username, String password) {
        // Logs in through apiClient so the server records this device's last login; showLoginForm
        // then finds that session. The helper returns only after the success broadcast.
        JSONObject[] answer = new JSONObject[1];
        sdk.apiClient.login("t", username, password, response -> answer[0] = response, error -> { });
        waitFor(() -> answer[0] != null);
        sdk.showLoginForm();
        waitForBroadcast(SplayAction.LOGIN_SUCCESS_ACTION);
    }

    private JSONObject post(String path, String form) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST with the form as its body, exactly as
        // given; the answer is parsed as JSON. This bypasses the SDK to ask the server directly.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    // lets the background tasks and HTTP calls a test started finish inside it
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields the type itself declares; set with a null target
        // works only because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void inviteFacebookLogsInThenSendsTheGameRequest() {
        SplayGameSDK sdk = initSdk();
        sdk.inviteFacebook(game, inviteListener);
        // The invite must first ask for a Facebook login; only after that result is answered does
        // the game request dialog get started.
        answerFacebook(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, facebookUser());
        // Two recipient ids give the count 2 in the reported success.
        answerFacebook(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "req-7")
                .putStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS, new ArrayList<>(Arrays.asList("f1", "f2"))));
        assertEquals(Arrays.asList("req-7:2"), results);

        sdk.inviteFacebook(game, inviteListener);
        answerFacebook(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, facebookUser());
        // A canceled request with no data must reach onError as user_cancel, after the first
        // invite's entry.
        answerFacebook(GameRequestDialog.ACTION_GAME_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("req-7:2", "user_cancel"), results);
    }

    @Test
    public void postFacebookSharesTheLink() {
        SplayGameSDK sdk = initSdk();
        sdk.postFacebook("https://game.example/event", game, postListener);
        Intent share = answerFacebook(ShareDialog.ACTION_SHARE, Activity.RESULT_OK, new Intent());
        // The shared link must reach the share intent unchanged.
        assertEquals("https://game.example/event", share.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
        assertEquals(Arrays.asList("Success"), results);

        sdk.postFacebook("https://game.example/event", game, postListener);
        // A canceled share with no data is reported as cancel.
        answerFacebook(ShareDialog.ACTION_SHARE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Success", "cancel"), results);
    }

    @Test
    public void uploadImageStoresTheAvatarOfTheLoggedInAccount() {
        String userId = server.addAccount("alice", "secret1", "", "alice@example.com");
        // Both an SDK object built without init and an initialized one before login must answer an
        // empty avatar link.
        assertEquals("", new SplayGameSDK().getAvatarLink());
        SplayGameSDK sdk = initSdk();
        assertEquals("", sdk.getAvatarLink());
        logIn(sdk, "alice", "secret1");

        // The image is sent as base64 text; the test server stores the ibase64 value as the
        // account's avatar unchanged, which the check below compares.
        String image = "iVBORw0KGgo+/AAAANSUhEUg==";
        sdk.uploadImage(image, new OnUploadImageListener() {
            @Override
            public void onSuccess(String message) {
                results.add(message);
            }

            @Override
            public void onError() {
                results.add("error");
            }
        });
        waitFor(() -> !results.isEmpty());
        assertEquals(Arrays.asList("Avatar updated"), results);
        assertEquals(image, server.account("alice").optString("avatar"));
        // The expected link nests the id by id/1000000 and id/1000. For example, user id 100001
        // gives avatar/account/0/100/100001/100001.png.200.200.cache.
        long id = Long.parseLong(userId);
        assertEquals("http://cdn.gameservice.example/avatar/account/" + id / 1000000 + "/" + id / 1000 + "/"
                + id + "/" + id + ".png.200.200.cache", sdk.getAvatarLink());
    }

    @Test
    public void trackingEventsAreSentOnce() {
        SplayGameSDK sdk = initSdk();
        // Loading the SDK is tracked twice but may be sent once, and an event name the SDK does
        // not know must never be sent.
        sdk.trackEvent(game, "vtc_complete_load_sdk");
        sdk.trackEvent(game, "vtc_complete_load_sdk");
        sdk.trackEvent(game, "vtc_no_such_event");
        // The test expects no true preference flag stored under the event's own name.
        assertFalse(PreferenceHelper.getBoolean(game, "vtc_complete_load_sdk"));
        // Each milestone is tracked twice, with false as the last argument both times.
        for (int i = 0; i < 2; i++) {
            sdk.trackFirstCompleteLevel(game, "level-1", false);
            sdk.trackCompleteTutorial(game, "tutorial", false);
            sdk.trackCompleteOverTutorial(game, "level-3", false);
        }
        String[] once = {"vtc_complete_load_sdk", "vtc_complete_first_level", "vtc_complete_tutorial",
                "vtc_complete_over_tutorial"};
        // Waits until every once-only event has arrived at least once, then checks that none
        // arrived twice.
        waitFor(() -> Arrays.stream(once).allMatch(name -> sent(name) > 0));
        for (String name : once) {
            assertEquals(name, 1, sent(name));
        }
        assertEquals(0, sent("vtc_no_such_event"));
        // These preference keys must still be false after tracking with false as the last
        // argument.
        for (String flag : new String[]{"FIRST_COMPLETE_LEVEL", "COMPLETE_TUTORIAL", "COMPLETE_OVER_TUTORIAL"}) {
            assertFalse(flag, PreferenceHelper.getBoolean(game, flag));
        }
    }

    @Test
    public void logEventsWorkBeforeInit() throws Exception {
        // Clearing the static contexts of the tracker and FacebookSdk makes the log calls below
        // run as if neither had been set up.
        setStatic(AnalyticsTracker.class, "appContext", null);
        setStatic(FacebookSdk.class, "applicationContext", null);
        Context context = game;
        SplayGameSDK.logInitiatedCheckoutEvent(context, "USD", "gem.100");
        SplayGameSDK.logPurchaseEvent(context, "USD", "gem.100", 0.99);
        SplayGameSDK.logAchievedLevelEvent(context, 5, "knight");
        SplayGameSDK.logSpentCreditsEvent(context, "sword", "gem", 20);
        SplayGameSDK.logStartTutorialEvent(context, "tutorial", true);
        SplayGameSDK.logCompletedTutorialEvent(context, "tutorial", true);
        SplayGameSDK.logStartUpdateResourceEvent(context, "pack-1", true);
        SplayGameSDK.logCompletedUpdateResourceEvent(context, "pack-1", true);
        // The log calls alone must have set up the tracker.
        assertTrue(AnalyticsTracker.isInitialized());
    }

    @Test
    public void deviceIdIsTheOneTheServerKnows() throws Exception {
        server.addAccount("alice", "secret1", "", "");
        SplayGameSDK sdk = initSdk();
        logIn(sdk, "alice", "secret1");
        String deviceId = sdk.getDeviceID(game);
        // The server's check_device must name alice for the id the SDK reports, so the SDK must
        // have sent that same id with its login.
        JSONObject device = post("/accountapiv4/server/check_device", "device_id=" + deviceId);
        assertEquals("alice", device.getJSONObject("data").getString("username"));
        // A second init must keep the device id; it is read again through the first SDK object.
        initSdk();
        assertEquals(deviceId, sdk.getDeviceID(game));
    }

    @Test
    public void configFallsBackToTheCacheOrTheDefault() {
        // With the server stopped and nothing cached in this test, the config must come from the
        // SDK's built-in default, which offers only LOGIN_SCOIN.
        server.stop();
        SplayGameSDK sdk = SplayGameSDK.init(game, "api-key", "sandbox-key");
        waitFor(() -> sdk.config != null);
        assertEquals(Arrays.asList("LOGIN_SCOIN"), loginScreenMethods(sdk));

        // A cached config in the server's answer shape, with two methods. Clearing sdk.config lets
        // the wait below see the next init's result.
        AppUtils.writeFile("{\"status\":true,\"error_code\":0,\"data\":{\"loginMethods\":[\"LOGIN_FAST\",\"LOGIN_FB\"]}}",
                "config.sdk", game);
        sdk.config = null;
        // The server is still stopped, so this init must take the cached file; the wait reads the
        // first sdk object, so it expects init to set config on that object.
        SplayGameSDK.init(game, "api-key", "sandbox-key");
        waitFor(() -> sdk.config != null);
        assertEquals(Arrays.asList("LOGIN_FAST", "LOGIN_FB"), loginScreenMethods(sdk));
    }

    /**
     * Opens the login form, checks that the started screen is AuthenActivity and returns the login
     * methods handed to it.
     */
    private List<String> loginScreenMethods(SplayGameSDK sdk) {
        sdk.showLoginForm();
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(AuthenActivity.class.getName(), login.getComponent().getClassName());
        return login.getStringArrayListExtra("com.valraren.gamesdk.login.methods");
    }
}
