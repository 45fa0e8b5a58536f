/*
 * Exposes the SDK build string as a constant and a static getter.
 */
package com.valraren.gamesdk;

public class SplaySDKVersion {
    public static final String BUILD = "4.1.7";

    public static String getBuild() {
        return BUILD;
    }
}
