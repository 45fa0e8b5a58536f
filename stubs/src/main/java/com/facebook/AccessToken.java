/*
 * Stand-in for the Facebook SDK's AccessToken: the signed-in user, with the fields the login
 * screen returned (id, name, email, gender, token_for_business).
 */
package com.facebook;

import android.os.Bundle;

public class AccessToken {

    private static AccessToken currentAccessToken;

    final Bundle userFields;

    /**
     * The real AccessToken holds a token string, not user fields.
     */
    public AccessToken(Bundle userFields) {
        this.userFields = new Bundle(userFields);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
