/*
 * Stand-in for the Facebook SDK's ShareDialog: the share screen is another app's activity,
 * started for result with ACTION_SHARE and REQUEST_CODE, the link as EXTRA_CONTENT_URL. Whoever
 * plays the user answers with RESULT_OK (posted) or RESULT_CANCELED.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static final String ACTION_SHARE = "com.facebook.stand_in.SHARE";
    public static final int REQUEST_CODE = 64102;

    public static final String EXTRA_CONTENT_URL = "content_url";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Only links can be shared here. */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_CONTENT_URL, String.valueOf(content.getContentUrl()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Share failed, result code " + resultCode));
                }
            }
        });
    }
}
