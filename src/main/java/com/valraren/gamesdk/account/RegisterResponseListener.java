/*
 * Handles register answers for two screens. Each instance is built for either
 * DuplicateUsernameFragment or MobileRegisterFragment, and onResponse dispatches on which one it
 * holds. The username path saves the returned session and moves to the success screen. The mobile
 * path opens ConfirmMobileFragment on success or on error -701. Other failures show the server
 * message in a dialog whose button only dismisses it.
 */
package com.valraren.gamesdk.account;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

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
 * {@link DuplicateUsernameFragment}, and the register_mobile answer for
 * {@link MobileRegisterFragment}
 */

final class RegisterResponseListener implements Response.Listener<JSONObject> {
    /**
     * Exactly one of these two fields is non-null, depending on which constructor was used.
     */
    private final DuplicateUsernameFragment fragment;
    private final MobileRegisterFragment mobileFragment;

    RegisterResponseListener(DuplicateUsernameFragment duplicateUsernameFragment) {
        fragment = duplicateUsernameFragment;
        mobileFragment = null;
    }

    RegisterResponseListener(MobileRegisterFragment fragment) {
        this.fragment = null;
        this.mobileFragment = fragment;
    }

    @Override
    public final void onResponse(JSONObject response) {
        // The mobile path returns here, so the null fragment field below is never dereferenced for
        // it.
        if (mobileFragment != null) {
            onMobileRegisterResponse(mobileFragment, response);
            return;
        }
        fragment.dismissProgress();
        try {
            // Strict getters: a missing status or error_code throws and is caught below, while
            // first_login falls back to 0.
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("error_code");
            int firstLogin = response.optInt("first_login");

            if (status && errorCode == 0) {
                AnalyticsTracker.trackEvent("api_register_account", "success", "success");
                SplaySession user = SplaySession.fromJson(response);
                fragment.preferences.saveSession(user);

                // first_login == 1 marks a newly created account. Any other value still saves the
                // session and shows success, but skips the registration tracking.
                if (firstLogin == 1) {
                    AnalyticsTracker.trackRegistration("splay_account", firstLogin);
                    AnalyticsTracker.setUser("splay_account", user.userId);
                }

                // Đăng kí thành công thì chuyển sang fragment Thành công
                fragment.showRegisterSuccessFragment(user);
            } else {
                // A false status or a non-zero error_code lands here; an empty message still opens
                // the dialog, with an empty body.
                String error = response.optString("message");
                AnalyticsTracker.trackEvent("api_register_account", "error", AppUtils.toEventLabel(error));
                // neu co loi thi tao 1 root dialog va show message loi tra ve tu server
                Resources res = fragment.context.getResources();
                DialogHelper.showMessage(fragment.context,
                        res.getString(R.string.title_register_err), error, new RegisterErrorDialogListener(this));
            }
        } catch (JSONException e) {
            AnalyticsTracker.trackEvent("api_register_account", "error", "json_exception");
            e.printStackTrace();
        }
    }

    private void onMobileRegisterResponse(MobileRegisterFragment fragment, JSONObject response) {
        fragment.dismissProgress();
        try {
            // This path uses the lenient opt getters, so missing keys read as false and 0 and fall
            // through to the dialog branch.
            boolean status = response.optBoolean("status");
            int errorCode = response.optInt("error_code");

            if (status && errorCode == 0) {
                AnalyticsTracker.trackEvent("api_register_mobile", "success",
                        "success");

                ConfirmMobileFragment confirmFragment = new ConfirmMobileFragment();
                FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                // The confirmation screen receives the username and password fields held by the
                // mobile screen, plus the selected country code.
                bundle.putString("com.valraren.gamesdk.user_name", fragment.username);
                bundle.putString("com.valraren.gamesdk.user_pw", fragment.password);
                bundle.putString("com.valraren.gamesdk.user_phone.cpp", fragment.countryCodePicker.getSelectedCountryCode());
                confirmFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.container, confirmFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            else if (errorCode == -701) {
                // Reached regardless of status. For example, status false with error_code -701
                // still opens the confirmation screen, but with the raw input text and no country
                // code.
                AnalyticsTracker.trackEvent("api_register_mobile", "error", "error: -701");

                ConfirmMobileFragment confirmFragment = new ConfirmMobileFragment();
                FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("com.valraren.gamesdk.user_name", fragment.usernameInput.getText().toString());
                bundle.putString("com.valraren.gamesdk.user_pw", fragment.passwordInput.getText().toString());
                confirmFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.container, confirmFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            else {
                // Any other combination, such as status true with a non-zero code other than -701,
                // shows the server message.
                String errorMessage = response.optString("message");
                AnalyticsTracker.trackEvent("api_register_mobile", "error",
                        AppUtils.toEventLabel(errorMessage));
                DialogHelper.showMessage(fragment.context,
                        fragment.context.getResources().getString(R.string.title_register_err),
                        errorMessage,
                        new RegisterErrorDialogListener(this));
            }

        } catch (Exception e) {
            // The catch covers any exception, such as a detached fragment with no activity; it is
            // tracked only when the exception has a message.
            if (!TextUtils.isEmpty(e.getMessage())) {
                AnalyticsTracker.trackEvent("api_register_mobile", "error",
                        AppUtils.toEventLabel(e.getMessage()));
            }
            e.printStackTrace();
        }
    }
}
