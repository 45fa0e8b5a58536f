/*
 * Stand-in for the Facebook SDK's GameRequestDialog: the invite screen is another app's activity,
 * started for result with ACTION_GAME_REQUEST and REQUEST_CODE, the message and filters as extras.
 * Whoever plays the user answers with RESULT_OK, EXTRA_REQUEST_ID and EXTRA_RECIPIENTS (a String
 * array list), or with RESULT_CANCELED.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

    public static final String ACTION_GAME_REQUEST = "com.facebook.stand_in.GAME_REQUEST";
    public static final int REQUEST_CODE = 64101;

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_FILTERS = "filters";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_RECIPIENTS = "recipients";

    /** The sent request and who it went to. */
    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /** A request is sent as the signed-in user, so it needs one. */
    public boolean canShow(GameRequestContent content) {
        return content != null && AccessToken.getCurrentAccessToken() != null;
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST);
        intent.putExtra(EXTRA_MESSAGE, content.getMessage());
        if (content.getFilters() != null) {
            intent.putExtra(EXTRA_FILTERS, content.getFilters().name());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (data == null || TextUtils.isEmpty(data.getStringExtra(EXTRA_REQUEST_ID))) {
                    callback.onError(new FacebookException("Game request result holds no request id"));
                } else {
                    List<String> recipients = data.getStringArrayListExtra(EXTRA_RECIPIENTS);
                    callback.onSuccess(new Result(data.getStringExtra(EXTRA_REQUEST_ID),
                            recipients != null ? recipients : new ArrayList<String>()));
                }
            }
        });
    }
}
