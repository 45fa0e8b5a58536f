/*
 * Stand-in for Google Play services' GoogleSignInClient: the sign-in screen is another app's
 * activity; the caller starts getSignInIntent() for result.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail);
        return intent;
    }

    /** The stand-in keeps no account between sign-ins, so this only records the sign-out. */
    public void signOut() {
        Log.i("GoogleSignInClient", "signOut");
    }
}
