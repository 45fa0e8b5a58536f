package com.valraren.gamesdk.callback;

/**
 * Result of SplayGameSDK.uploadImage.
 */
public interface OnUploadImageListener {
    // the server's message
    void onSuccess(String message);

    /**
     * No reason is passed; the cause of the failure is not reported.
     */
    void onError();
}
