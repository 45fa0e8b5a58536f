/*
 * Stand-in for Google Play services' GoogleSignIn: the sign-in screen (ACTION_SIGN_IN, asked for
 * the email when EXTRA_REQUEST_EMAIL is true) answers with the account as extras EXTRA_ID,
 * EXTRA_EMAIL and EXTRA_DISPLAY_NAME; a result without an id holds no account.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.stand_in.SIGN_IN";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    /** Status code of the ApiException for a result that holds no account. */
    public static final int SIGN_IN_FAILED = 12500;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || TextUtils.isEmpty(data.getStringExtra(EXTRA_ID))) {
            return Task.forException(new ApiException(SIGN_IN_FAILED, "sign-in result holds no account"));
        }
        return Task.forResult(new GoogleSignInAccount(
                data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME)));
    }
}
