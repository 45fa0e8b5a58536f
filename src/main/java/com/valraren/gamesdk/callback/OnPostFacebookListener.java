/*
 * Callbacks for a Facebook post: a message on success, or an error.
 */
package com.valraren.gamesdk.callback;

/**
 * Result of SplayGameSDK.postFacebook.
 */
public interface OnPostFacebookListener {
    void onSuccess(String message);

    void onError(String error);
}
