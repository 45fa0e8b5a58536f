/*
 * Stand-in for the Facebook SDK's LoginManager: the login screen is another app's activity,
 * started for result with ACTION_LOGIN and REQUEST_CODE. Whoever plays the user answers with
 * RESULT_OK and the user's fields as extras (EXTRA_ID ... EXTRA_TOKEN_FOR_BUSINESS), or with
 * RESULT_CANCELED.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    public static final int REQUEST_CODE = 64100;

    /** The read permissions asked for, a String array list on the started intent. */
    public static final String EXTRA_PERMISSIONS = "permissions";

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_GENDER = "gender";
    public static final String EXTRA_TOKEN_FOR_BUSINESS = "token_for_business";

    private static final String[] USER_FIELDS = {
            EXTRA_ID, EXTRA_NAME, EXTRA_EMAIL, EXTRA_GENDER, EXTRA_TOKEN_FOR_BUSINESS
    };

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
    }

    /**
     * Only the current access token is cleared here, while the SDK's logOut also clears the
     * current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private Intent loginIntent(Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        return intent;
    }

    /**
     * Unlike the SDK's LoginResult, the one built here holds no granted or declined permissions,
     * only a token made from the result intent's user-field extras.
     */
    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (data == null || TextUtils.isEmpty(data.getStringExtra(EXTRA_ID))) {
            callback.onError(new FacebookException("Login result holds no user id"));
            return;
        }
        Bundle fields = new Bundle();
        for (String field : USER_FIELDS) {
            if (data.hasExtra(field)) {
                fields.putString(field, data.getStringExtra(field));
            }
        }
        AccessToken accessToken = new AccessToken(fields);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
