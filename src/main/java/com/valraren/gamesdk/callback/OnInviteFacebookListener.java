package com.valraren.gamesdk.callback;

/**
 * Result of SplayGameSDK.inviteFacebook.
 */
public interface OnInviteFacebookListener {
    // the game request id and how many friends it went to
    void onSuccess(String requestId, int count);

    /**
     * The error arrives as text only; no code is passed.
     */
    void onError(String error);
}
