package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;

public class SplayGameSDKTest extends SdkTestCase {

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

        JSONObject cached = new JSONObject(AppUtils.readFile("config.sdk", game));
        assertTrue(cached.getJSONObject("data").getJSONArray("loginMethods").toString().contains("LOGIN_FB"));
        waitFor(() -> hasEvent("vtc_complete_first_open"));
        assertEquals("LOGIN_GG", sdk.config.loginMethods.get(2));

        initSdk();
        waitFor(() -> sdk.sessionStore.getFirstOpen().equals("first_open"));
        int count = 0;
        for (JSONObject event : server.events()) {
            if ("vtc_complete_first_open".equals(event.optString("eventName"))) {
                count++;
            }
        }
        assertEquals(1, count);
    }

    @Test
    public void showLoginFormOpensTheLoginScreenWithoutASession() {
        SplayGameSDK sdk = initSdk();
        sdk.showLoginForm();
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);

        Intent login = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(AuthenActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getStringArrayListExtra("com.valraren.gamesdk.login.methods").contains("LOGIN_FAST"));
    }

    @Test
    public void showLoginFormAnswersASavedSession() {
        server.addAccount("alice", "secret1", "", "alice@example.com");
        SplayGameSDK sdk = initSdk();
        // a login on this device is what check_device answers with
        JSONObject[] answer = new JSONObject[1];
        sdk.apiClient.login("t", "alice", "secret1", response -> answer[0] = response, error -> { });
        waitFor(() -> answer[0] != null);
        sdk.showLoginForm();
        Intent success = waitForBroadcast(SplayAction.LOGIN_SUCCESS_ACTION);
        SplaySession session = success.getParcelableExtra("com.valraren.gamesdk.user");
        assertEquals("alice", session.userName);
    }
}
