/*
 * Reads the stored log-enabled flag from SessionPrefs once, when the object is constructed.
 */
package com.valraren.gamesdk.tracking;

import android.content.Context;

public final class LogFlag {
    private boolean logEnabled = false;
    public LogFlag(Context appContext) {
        SessionPrefs settings = SessionPrefs.getInstance(appContext);
        logEnabled = settings.isLogEnabled();
    }

}
