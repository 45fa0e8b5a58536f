/*
 * Checks SplayGameSDK start-up and its login entry point against the inherited test server and
 * game activity. Init must cache the server config to a file and report the first-open event only
 * once. showLoginForm must start the login screen for result with the configured methods, or
 * broadcast a login success when the device already has a session. Each test builds its SDK with
 * initSdk or SplayGameSDK.init and then polls with waitFor, because the results it checks arrive
 * asynchronously.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SplayGameSDKTest extends SdkTestCase {

    /**
     * True when an ad event recorded so far carries this eventName; optString gives an empty
     * string for events without one, so those never match a non-empty name.
     */
    private boolean hasEvent(String name) {
        for (JSONObject event : server.events()) {
            if (name.equals(event.optString("eventName"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initCachesTheConfigAndSendsFirstOpenOnce() throws Exception {
        SplayGameSDK sdk = initSdk();

        // The whole server answer is expected in config.sdk, so the login methods sit under its
        // data object.
        JSONObject cached = new JSONObject(AppUtils.readFile("config.sdk", game));
        assertTrue(cached.getJSONObject("data").getJSONArray("loginMethods").toString().contains("LOGIN_FB"));
        waitFor(() -> hasEvent("vtc_complete_first_open"));
        // Index 2 is LOGIN_GG because the test server lists LOGIN_SCOIN, LOGIN_FAST, LOGIN_GG and
        // LOGIN_FB in that order.
        assertEquals("LOGIN_GG", sdk.config.loginMethods.get(2));

        // A second init on the same device must not report first open again; the test waits for
        // the stored first-open marker before counting events.
        initSdk();
        waitFor(() -> sdk.sessionStore.getFirstOpen().equals("first_open"));
        int count = 0;
        for (JSONObject event : server.events()) {
            if ("vtc_complete_first_open".equals(event.optString("eventName"))) {
                count++;
            }
        }
        // Two inits must leave exactly one vtc_complete_first_open event on the server.
        assertEquals(1, count);
    }

    @Test
    public void showLoginFormOpensTheLoginScreenWithoutASession() {
        SplayGameSDK sdk = initSdk();
        sdk.showLoginForm();
        // The start is polled for because the login screen is not necessarily started before
        // showLoginForm returns.
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);

        Intent login = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(AuthenActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getStringArrayListExtra("com.valraren.gamesdk.login.methods").contains("LOGIN_FAST"));
        // in a new task Android would answer the start at once with a cancel
        assertEquals(0, login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void showLoginFormAfterAnOfflineInitWaitsForTheConfigWithoutBlocking() {
        // Init runs offline, so no config can be fetched; the network is back before
        // showLoginForm, which must then wait for the config instead of failing.
        setOnline(false);
        SplayGameSDK sdk = SplayGameSDK.init(game, "api-key", "sandbox-key");
        setOnline(true);

        sdk.showLoginForm();
        // Once config.sdk is written, the fetch made after going online has finished; no login
        // error may have been broadcast in the meantime.
        waitFor(() -> !AppUtils.readFile("config.sdk", game).isEmpty());
        assertNull(lastBroadcast(SplayAction.LOGIN_ERROR_ACTION));
        // Advancing the main looper by three seconds runs main-thread work posted with a delay up
        // to that long; after it the login screen must be started and still no error broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        assertNull(lastBroadcast(SplayAction.LOGIN_ERROR_ACTION));
    }

    @Test
    public void initWithoutMetaDataTalksToTheProductionServer() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the package's metaData removes the manifest entries that point the SDK at the
        // test server, so init must use the production base URL.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        SplayGameSDK sdk = SplayGameSDK.init(game, "api-key", "sandbox-key");
        assertEquals("https://gameservice.example", sdk.apiClient.baseUrl);
    }

    @Test
    public void showLoginFormAnswersASavedSession() {
        server.addAccount("alice", "secret1", "", "alice@example.com");
        SplayGameSDK sdk = initSdk();
        // a login on this device is what check_device answers with
        JSONObject[] answer = new JSONObject[1];
        // answer is a one-element array so the lambda can store the response; a failed login
        // leaves it null, and the wait below then never succeeds.
        sdk.apiClient.login("t", "alice", "secret1", response -> answer[0] = response, error -> { });
        waitFor(() -> answer[0] != null);
        sdk.showLoginForm();
        // With a saved session, showLoginForm must answer with a success broadcast whose user
        // extra carries the session as a parcelable.
        Intent success = waitForBroadcast(SplayAction.LOGIN_SUCCESS_ACTION);
        SplaySession session = success.getParcelableExtra("com.valraren.gamesdk.user");
        assertEquals("alice", session.userName);
    }
}
