/*
 * Stand-in for the Facebook SDK's CallbackManager: the login, game request and share screens
 * answer through onActivityResult, and each result goes, by its request code, to what was
 * registered for that code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    /** Turns one screen's result into the callback registered for it. */
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    /** A later registration for the same request code replaces the earlier one. */
    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /** Returns false when nothing was registered for requestCode. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        // True once found; the SDK returns the callback's own boolean instead.
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
