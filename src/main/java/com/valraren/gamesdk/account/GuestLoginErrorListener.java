/*
 * Handles a transport-level failure of the fast guest login started from
 * DuplicateUsernameFragment. It hides the progress, records the failure using the cause's message
 * as the event label when there is one, and shows the maintenance toast.
 */
package com.valraren.gamesdk.account;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.splay.R;

final class GuestLoginErrorListener implements Response.ErrorListener {
    private final DuplicateUsernameFragment fragment;

    GuestLoginErrorListener(DuplicateUsernameFragment duplicateUsernameFragment) {
        fragment = duplicateUsernameFragment;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        fragment.dismissProgress();
        // Falls back to a fixed label when there is no cause or its message is null or empty.
        if (volleyError.getCause() != null && !TextUtils.isEmpty(volleyError.getCause().getMessage())) {
            AnalyticsTracker.trackEvent("api_register_guest_login", "connection_error", AppUtils.toEventLabel(volleyError.getCause().getMessage()));
        } else {
            AnalyticsTracker.trackEvent("api_register_guest_login", "connection_error", "connection_error");
        }
        Toast.makeText(fragment.context, fragment.context.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show();
    }
}
