/*
 * Holds static debug and log-level settings; the fields are public and not final, so any caller
 * can change them.
 */
package com.valraren.gamesdk.tracking;

import android.util.Log;

/**
 * Debug and logging configuration
 */
public final class GameConfig {

    /**
     * The literal release compared with itself always matches, so debugMode starts false.
     */
    public static boolean debugMode = !"release".equalsIgnoreCase("release");
    public static int minLogLevel = Log.DEBUG;
    private static final int defaultLevel = Log.ERROR;

    // Currently does nothing.
    public static void init() {
    }
}
