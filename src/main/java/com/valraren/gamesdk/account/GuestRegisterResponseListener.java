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
 * xử lý dữ liệu sau khi call api đăng kí tài khoản khách trong
 * {@link DuplicateUsernameFragment}
 */

final class GuestRegisterResponseListener implements Response.Listener<JSONObject> {
    private final DuplicateUsernameFragment fragment;

    GuestRegisterResponseListener(DuplicateUsernameFragment duplicateUsernameFragment) {
        fragment = duplicateUsernameFragment;
    }

    /**
     * Handles the reply to the guest profile update; on success it shows the same success screen
     * as a normal registration.
     */
    @Override
    public final void onResponse(JSONObject response) {
        fragment.dismissProgress();
        try {
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("error_code");
            // A missing "first_login" gives 0, and this listener makes no registration tracking
            // call in any case.
            int firstLogin = response.optInt("first_login");

            if (status && errorCode == 0) {
                AnalyticsTracker.trackEvent("api_register_guest_login", "success", "success");
                SplaySession user = SplaySession.fromJson(response);
                fragment.preferences.saveSession(user);

                // Đăng kí thành công thì chuyển sang fragment Thành công
                fragment.showRegisterSuccessFragment(user);
            } else {
                String error = response.optString("message");
                AnalyticsTracker.trackEvent("api_register_guest_login", "error", AppUtils.toEventLabel(error));
                // neu co loi thi tao 1 root dialog va show message loi tra ve tu server
                Resources res = fragment.context.getResources();
                DialogHelper.showMessage(fragment.context,
                        res.getString(R.string.title_register_err), error, new GuestRegisterErrorDialogListener(this));
            }
        } catch (JSONException e) {
            // JSON errors are tracked under api_register_account, not the guest event name.
            AnalyticsTracker.trackEvent("api_register_account", "error", "json_exception");
            e.printStackTrace();
        }
    }
}
