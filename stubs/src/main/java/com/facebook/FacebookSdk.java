/* Stand-in for the Facebook SDK's FacebookSdk: keeps the application context it is set up with. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Null until sdkInitialize has run. */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
