package com.valraren.gamesdk.account;

import android.content.res.Resources;

import com.android.volley.Response;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * xử lý dữ liệu sau khi call api đăng kí trong
 * {@link DuplicateUsernameFragment}
 */

final class RegisterResponseListener implements Response.Listener {
    private final DuplicateUsernameFragment fragment;

    RegisterResponseListener(DuplicateUsernameFragment duplicateUsernameFragment) {
        fragment = duplicateUsernameFragment;
    }

    @Override
    public final void onResponse(Object o) {
        // Register calls reply with a JSONObject, so this cast assumes that.
        JSONObject response = (JSONObject) o;
        response.toString();
        // The spinner is hidden first, so it stays closed on success, on a server error and on a
        // JSON error alike.
        fragment.dismissProgress();
        try {
            // getBoolean and getInt throw if "status" or "error_code" is missing, which leads to
            // the json_exception branch.
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("error_code");
            // optInt gives 0 when the key is missing, so the registration event is skipped.
            int firstLogin = response.optInt("first_login");

            if (status && errorCode == 0) {
                AnalyticsTracker.trackEvent("api_register_account", "success", "success");
                SplaySession user = SplaySession.fromJson(response);
                // The session is saved before the screen changes, so the success screen can rely
                // on it.
                fragment.preferences.saveSession(user);

                if (firstLogin == 1) {
                    AnalyticsTracker.trackRegistration("splay_account", firstLogin);
                    AnalyticsTracker.setUser("splay_account", user.userId);
                }

                // Đăng kí thành công thì chuyển sang fragment Thành công
                fragment.showLoginFragment(user);
            } else {
                String error = response.optString("message");
                AnalyticsTracker.trackEvent("api_register_account", "error", AppUtils.formatTrackingLabel(error));
                // neu co loi thi tao 1 root dialog va show message loi tra ve tu server
                Resources res = fragment.context.getResources();
                // The server's message is shown as is; an empty message gives a dialog with only
                // the title.
                DialogHelper.showMessage(fragment.context,
                        res.getString(R.string.title_register_err), error, new RegisterErrorDialogListener(this));
            }
        } catch (JSONException e) {
            AnalyticsTracker.trackEvent("api_register_account", "error", "json_exception");
            e.printStackTrace();
        }
    }
}
