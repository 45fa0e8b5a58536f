package com.valraren.gamesdk.utils;

import android.os.Build;

/**
 * Keys and values shared by the account screens and the API calls.
 */
public final class AccountConstants {

    // sent as device_os_version
    public static final String OS_VERSION = Build.VERSION.RELEASE;

    // DuplicateUsernameFragment: the name is picked while binding a guest account
    public static final String KEY_IS_GUEST = "com.valraren.gamesdk.is_guest";

    // AuthenActivity extras: open guest binding, or the guest info screen
    public static final String REGISTER_GUEST_EXTRA = "com.valraren.gamesdk.register_guest";
    public static final String GUEST_INFO_EXTRA = "com.valraren.gamesdk.guest_info";

    private AccountConstants() {
    }
}
