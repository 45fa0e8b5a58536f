package com.valraren.gamesdk.account;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.android.volley.Response;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONObject;

/**
 * Handles the register_mobile response. Both success and error -701 lead to ConfirmMobileFragment.
 */
final class RegisterResponseListener implements Response.Listener<JSONObject> {
    final MobileRegisterFragment fragment;

    RegisterResponseListener(MobileRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        response.toString();
        // The progress dialog is dismissed before parsing, so it closes even if handling throws.
        fragment.dismissProgress();
        try {
            // optBoolean and optInt return false and 0 for missing keys, so a response with
            // neither key does not count as success.
            boolean status = response.optBoolean("status");
            int errorCode = response.optInt("error_code");

            if (status && errorCode == 0) {
                AnalyticsTracker.trackEvent("api_register_mobile", "success",
                        "success");

                ConfirmMobileFragment fragment1 = new ConfirmMobileFragment();
                FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                // Passes the captured field values, including the untrimmed username, plus the
                // country code chosen in the picker.
                bundle.putString("com.valraren.gamesdk.user_name", fragment.username);
                bundle.putString("com.valraren.gamesdk.user_pw", fragment.password);
                bundle.putString("com.valraren.gamesdk.user_phone.cpp", fragment.countryCodePicker.getSelectedCountryCode());
                fragment1.setArguments(bundle);
                fragmentTransaction.replace(R.id.container, fragment1);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            else if (errorCode == -701) {
                AnalyticsTracker.trackEvent("api_register_mobile", "error", "error: -701");

                ConfirmMobileFragment fragment1 = new ConfirmMobileFragment();
                FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("com.valraren.gamesdk.user_name", fragment.usernameInput.getText().toString());
                bundle.putString("com.valraren.gamesdk.user_pw", fragment.passwordInput.getText().toString());
                fragment1.setArguments(bundle);
                fragmentTransaction.replace(R.id.container, fragment1);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            else {
                String errorMessage = response.optString("message");
                AnalyticsTracker.trackEvent("api_register_mobile", "error",
                        AppUtils.toEventLabel(errorMessage));
                DialogHelper.showMessage(fragment.context,
                        fragment.context.getResources().getString(R.string.title_register_err),
                        errorMessage,
                        new RegisterErrorDialogListener(this));
            }

        } catch (Exception e) {
            // Only a non-empty exception message is tracked; the stack trace is always printed.
            if (!TextUtils.isEmpty(e.getMessage())) {
                AnalyticsTracker.trackEvent("api_register_mobile", "error",
                        AppUtils.toEventLabel(e.getMessage()));
            }
            e.printStackTrace();
        }
    }
}
