/*
 * Tests how SplayGameSDK manages the login session: logout with and without the server, how
 * results from the login screen become broadcasts, dispatch to SplayReceiver callbacks, the
 * locked-account dialog, and showLoginForm called before the config arrives. logIn uses the sdk's
 * own apiClient and sessionStore, so the saved state is exactly what the SDK reads next. Results
 * are checked through waitForBroadcast or lastBroadcast, and the receiver test registers a
 * SplayReceiver on LocalBroadcastManager to see which callback each action reaches.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.models.SplayTransResult;
import com.valraren.gamesdk.tracking.SessionPrefs;
import com.valraren.splay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SessionTest extends SdkTestCase {
    /**
     * The error extra key for login and logout broadcasts; purchase broadcasts use a different
     * key.
     */
    private static final String ERROR = "com.splay.gamesdk.error";

    // logs in on this device through the api; with save, stores the session as the SDK does
    private void logIn(SplayGameSDK sdk, String username, boolean save) {
        server.addAccount(username, "secret1", "", username + "@example.com");
        JSONObject[] answer = new JSONObject[1];
        // The answer array is filled by the callback and is what the wait below checks.
        sdk.apiClient.login("t", username, "secret1", r -> answer[0] = r, e -> { });
        waitFor(() -> answer[0] != null);
        if (save) {
            // With save false the account exists and the answer is read, but nothing is stored.
            sdk.sessionStore.saveSession(SplaySession.fromJson(answer[0]));
        }
    }

    @Test
    public void logoutClearsTheSessionAndReopensLogin() {
        SplayGameSDK sdk = initSdk();
        logIn(sdk, "alice", true);
        // With true the login screen is started again after logout, as the checks below show.
        sdk.logout(true);

        waitForBroadcast(SplayAction.LOGOUT_SUCCESS_ACTION);
        // Cleared values read back as empty strings, not null.
        assertEquals("", SessionPrefs.getInstance(game).getUserId());
        assertEquals("", SessionPrefs.getInstance(game).getAccessToken());
        assertEquals(game.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        // 10024 is the same request code handleActivityResult is given in the receiver test.
        assertEquals(10024, login.requestCode);
        assertEquals(AuthenActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getStringArrayListExtra("com.valraren.gamesdk.login.methods").contains("LOGIN_SCOIN"));
        // The login screen is started from the game activity's task, without
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, login.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void logoutWithTheServerDownIsANetworkErrorThenWithoutAUserSucceedsAtOnce() {
        SplayGameSDK sdk = initSdk();
        logIn(sdk, "alice", true);
        // With the server stopped, the logout call cannot complete.
        server.stop();
        sdk.logout(false);
        assertEquals("Network_Error", waitForBroadcast(SplayAction.LOGOUT_ERROR_ACTION).getStringExtra(ERROR));
        // the session is cleared on this device all the same
        assertEquals("", SessionPrefs.getInstance(game).getUserId());

        // no user id: no server call, success at once
        sdk.logout(false);
        waitForBroadcast(SplayAction.LOGOUT_SUCCESS_ACTION);
        // Logout with false starts no login screen.
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void cancelledLoginAndReceiverDispatch() {
        initSdk();
        List<String> calls = new ArrayList<>();
        SplayReceiver receiver = new SplayReceiver() {
            @Override
            public void onLoginSuccess(SplaySession session) {
                calls.add("login " + session.userName);
            }
            @Override
            public void onLoginError(String error) {
                calls.add("login error " + error);
            }
            @Override
            public void onLogoutSuccess() {
                calls.add("logout");
            }
            @Override
            public void onLogoutError(String error) {
                calls.add("logout error " + error);
            }
            @Override
            public void onLoginCancel() {
                calls.add("cancel");
            }
            @Override
            public void onPurchaseFinished(String error, SplayTransResult result) {
                calls.add("purchase " + error + " " + result.transactionId + " " + result.orderId);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{SplayAction.LOGIN_SUCCESS_ACTION, SplayAction.LOGIN_ERROR_ACTION,
                SplayAction.LOGIN_CANCEL_ACTION, SplayAction.LOGOUT_SUCCESS_ACTION,
                SplayAction.LOGOUT_ERROR_ACTION, SplayAction.PURCHASE_FINISHED_ACTION}) {
            filter.addAction(action);
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(game);
        broadcasts.registerReceiver(receiver, filter);

        // the login screen answered: only a cancel is reported
        SplayGameSDK.handleActivityResult(10024, Activity.RESULT_OK, null);
        SplayGameSDK.handleActivityResult(10024, Activity.RESULT_CANCELED, null);
        // LocalBroadcastManager delivers to receivers through the main looper, so it must be idled
        // before the calls list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), calls);

        // the other five as the SDK sends them
        SplaySession session = new SplaySession();
        session.userName = "alice";
        SplayTransResult result = new SplayTransResult();
        result.transactionId = "GPA.1";
        result.orderId = "order-1";
        // The user extra key matches the one the SDK puts on LOGIN_SUCCESS, so the receiver can
        // unpack the session.
        broadcasts.sendBroadcast(new Intent(SplayAction.LOGIN_SUCCESS_ACTION).putExtra("com.valraren.gamesdk.user", session));
        broadcasts.sendBroadcast(new Intent(SplayAction.LOGIN_ERROR_ACTION).putExtra(ERROR, "Client_Error"));
        broadcasts.sendBroadcast(new Intent(SplayAction.LOGOUT_SUCCESS_ACTION));
        broadcasts.sendBroadcast(new Intent(SplayAction.LOGOUT_ERROR_ACTION).putExtra(ERROR, "Network_Error"));
        broadcasts.sendBroadcast(new Intent(SplayAction.PURCHASE_FINISHED_ACTION)
                .putExtra("com.valraren.gamesdk.transaction.result", result)
                .putExtra("com.valraren.gamesdk.transaction.error", "success"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must map each action to its callback in send order, after the earlier
        // cancel.
        assertEquals(List.of("cancel", "login alice", "login error Client_Error", "logout",
                "logout error Network_Error", "purchase success GPA.1 order-1"), calls);
    }

    @Test
    public void showLoginFormShowsTheLockedDialogForALockedAccount() {
        SplayGameSDK sdk = initSdk();
        logIn(sdk, "carol", true);
        // Locked after the session was saved, so the stored user is now a locked account.
        server.lock("carol");
        sdk.showLoginForm();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("This account is locked", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The stored session is cleared when the account turns out to be locked.
        assertEquals("", sdk.sessionStore.getUserId());
        click(dialog.getWindow().getDecorView(), R.id.btn_cancel);
        assertFalse(dialog.isShowing());
        // Cancelling the dialog starts no login screen and reports no login.
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
        assertNull(lastBroadcast(SplayAction.LOGIN_SUCCESS_ACTION));
    }

    @Test
    public void showLoginFormBeforeTheConfigAnswersIsAnError() {
        // a game that calls showLoginForm right after init, before the config has come back
        SplayGameSDK sdk = SplayGameSDK.init(game, "api-key", "sandbox-key");
        sdk.showLoginForm();

        Intent error = waitForBroadcast(SplayAction.LOGIN_ERROR_ACTION);
        // The error names the null configuration, and no login screen is started.
        assertEquals("Client_Error: configuration is null", error.getStringExtra(ERROR));
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }
}
