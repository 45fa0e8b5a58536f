/*
 * Processes the fast guest login answer for DuplicateUsernameFragment. On success it stores the
 * session, reports a first-time registration, broadcasts the session inside the app and finishes
 * the host activity with RESULT_OK. On failure it shows the server message in a dialog.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.facebook.login.LoginManager;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONException;
import org.json.JSONObject;

final class GuestLoginResponseListener implements Response.Listener<JSONObject> {
    private final DuplicateUsernameFragment fragment;

    GuestLoginResponseListener(DuplicateUsernameFragment duplicateUsernameFragment) {
        fragment = duplicateUsernameFragment;
    }

    @Override
    public final void onResponse(JSONObject response) {
        fragment.dismissProgress();
        try {

            // getBoolean and getInt throw when a key is absent, so a response lacking status,
            // error_code or first_login ends in the catch with nothing shown.
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("error_code");
            int firstLogin = response.getInt("first_login");

            // Logs out of the Facebook login on every answer that parsed, whether it reports
            // success or not.
            LoginManager.getInstance().logOut();

            if (status && errorCode == 0) {
                AnalyticsTracker.trackEvent("api_register_guest_login", "success", "success");
                // neu dang nhap thanh cong
                final SplaySession user = SplaySession.fromJson(response);
                // A session that cannot be parsed leaves the screen open with no message.
                if (user != null) {
                    // luu thong tin user
                    fragment.preferences.saveSession(user);

                    // tracking register
                    if (firstLogin == 1) {
                        // Only a first_login value of 1 counts as a new guest registration.
                        AnalyticsTracker.trackRegistration("guest_account", firstLogin);
                        AnalyticsTracker.setUser("guest_account", user.userId);
                    }

                    // Sent through LocalBroadcastManager, so only receivers registered in this
                    // app's process see the login.
                    Intent intent = new Intent("com.splay.login.success");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.valraren.gamesdk.user", user);
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(fragment.context).sendBroadcast(intent);

                    // luu thong tin dang nhap
                    AppUtils.saveLastUserName(fragment.context, user.userName);
                    // Stops before finishing when the host activity is gone or already finishing;
                    // the session, broadcast and last user name have been saved either way.
                    if (fragment.context == null || ((Activity) fragment.context).isFinishing()) {
                        return;
                    }

                    fragment.getActivity().setResult(Activity.RESULT_OK);
                    ((Activity)fragment.context).finish();
                }
            } else {
                String error = response.optString("message");
                AnalyticsTracker.trackEvent("api_register_guest_login", "error", AppUtils.toEventLabel(error));
                // neu co loi thi tao 1 root dialog va show message loi tra ve tu server
                Resources res = fragment.context.getResources();
                DialogHelper.showMessage(fragment.context,
                        res.getString(R.string.title_register_err), error, new GuestLoginErrorDialogListener(this));
            }
        } catch (JSONException e) {
            AnalyticsTracker.trackEvent("api_register_account", "error", "json_exception");
            e.printStackTrace();
        }
    }
}
