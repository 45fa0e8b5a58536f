/*
 * Shows a single Login button that opens the SDK's login form, starts the SDK with two keys when
 * the activity is created, and logs each login, logout and purchase outcome that reaches its
 * receiver. The receiver is registered with the app's LocalBroadcastManager in onCreate and
 * removed in onDestroy, so callbacks arrive only while the activity exists. Every activity result
 * is also handed on to the SDK's static handler.
 */
package com.valraren.splay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;

import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.core.SplayReceiver;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.models.SplayTransResult;

/**
 * The game's part: starts the SDK, listens to what it answers, and opens its login screen when
 * the player taps Login.
 */
public class ExampleGameActivity extends Activity {
    static final String TAG = "ExampleGame";
    private SplayGameSDK sdk;
    private SplayReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button login = new Button(this);
        login.setText("Login");
        // The lambda reads the sdk field when tapped, not when built, so assigning sdk a few lines
        // below works: a tap can only be handled after onCreate has returned.
        login.setOnClickListener(v -> sdk.showLoginForm());
        setContentView(login);

        sdk = SplayGameSDK.init(this, "example-api-key", "example-sandbox-key");

        receiver = new SplayReceiver() {
            @Override
            public void onLoginSuccess(SplaySession session) {
                Log.i(TAG, "login success: user " + session.userName + " (" + session.userId + ")");
            }

            @Override
            public void onLoginError(String error) {
                Log.i(TAG, "login error: " + error);
            }

            @Override
            public void onLogoutSuccess() {
                Log.i(TAG, "logout success");
            }

            @Override
            public void onLogoutError(String error) {
                Log.i(TAG, "logout error: " + error);
            }

            @Override
            public void onLoginCancel() {
                Log.i(TAG, "login cancelled");
            }

            @Override
            public void onPurchaseFinished(String error, SplayTransResult result) {
                Log.i(TAG, "purchase finished: " + error);
            }
        };
        // Only broadcasts whose action is in this filter reach the receiver; an SDK action left
        // out here never gets to its callback.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SplayAction.LOGIN_SUCCESS_ACTION);
        filter.addAction(SplayAction.LOGIN_ERROR_ACTION);
        filter.addAction(SplayAction.LOGIN_CANCEL_ACTION);
        filter.addAction(SplayAction.LOGOUT_SUCCESS_ACTION);
        filter.addAction(SplayAction.LOGOUT_ERROR_ACTION);
        filter.addAction(SplayAction.PURCHASE_FINISHED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep holding the
        // anonymous receiver, and through it this activity, after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SplayGameSDK.handleActivityResult(requestCode, resultCode, data);
    }
}
