/*
 * Handles the answer to the username lookup from ForgotPasswordFragment and picks the next screen
 * from the returned profile. With a successful status it opens MissingInfoFragment when the
 * account has neither email nor mobile; otherwise it opens ForgotPasswordStep1Fragment with the
 * profile as a parcel. An unsuccessful status shows an account-not-found toast instead.
 */
package com.valraren.gamesdk.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.splay.R;

import org.json.JSONObject;

final class ForgotPasswordResponseListener implements Response.Listener<JSONObject> {
    private final ForgotPasswordFragment forgotPasswordFragment;

    ForgotPasswordResponseListener(ForgotPasswordFragment forgotPasswordFragment) {
        this.forgotPasswordFragment = forgotPasswordFragment;
    }

    @Override
    public final void onResponse(JSONObject response) {
        // Dismissed first so that every branch, including a thrown exception, leaves no progress
        // on screen.
        forgotPasswordFragment.dismissProgress();
        try {
            // optBoolean and optInt read missing keys as false and 0, so a response without status
            // takes the not-found branch.
            boolean status = response.optBoolean("status");
            int error_code = response.optInt("error_code");

            if (status && error_code == 0) {
                AnalyticsTracker.trackEvent("api_user_info", "success", "success");
                // lấy thông tin của user
                UserInfo user = UserInfo.fromJson(response);
                // nếu không có info của user hoặc user name rỗng thì không làm gì
                if (user == null || TextUtils.isEmpty(user.username)) {
                    // khong lam gi
                }
                // neu user khong co email va so dien thoai
                else if (TextUtils.isEmpty(user.email) && TextUtils.isEmpty(user.mobile)) {
                    // Registered under the same tag that step one uses. While this fragment is
                    // still found by that tag, the lookup in the else branch keeps step one from
                    // opening.
                    final Fragment fragment = new MissingInfoFragment();
                    FragmentTransaction transaction = forgotPasswordFragment.getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, fragment, "forgot_pw_local");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    AnalyticsTracker.trackEvent("api_user_info", "error", "Tài khoản chưa liên kết thông tin");
                } else {
                    // chỉ mở màn hình tiếp theo khi chưa có fragment với tag này
                    Fragment existingFragment = forgotPasswordFragment.getFragmentManager().findFragmentByTag("forgot_pw_local");
                    // Prevents stacking a second step-one screen when another lookup answer
                    // arrives while one is already registered under the tag.
                    if (existingFragment == null) {
                        Fragment fragment = new ForgotPasswordStep1Fragment();
                        FragmentTransaction transaction = forgotPasswordFragment.getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container, fragment, "forgot_pw_local");
                        transaction.addToBackStack(null);
                        Bundle args = new Bundle();
                        args.putParcelable("com.valraren.gamesdk.user", user);
                        fragment.setArguments(args);
                        transaction.commit();
                    }
                }
            } else {
                // Any false status or non-zero error_code is reported as a missing user, whatever
                // message the server sent.
                AnalyticsTracker.trackEvent("api_user_info", "error", "Không tồn tại user");

                // kh tồn tại user
                Toast.makeText(forgotPasswordFragment.context, forgotPasswordFragment.context.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any runtime failure, such as a null fragment manager after the fragment is detached,
            // is only tracked and logged.
            AnalyticsTracker.trackEvent("api_user_info", "error", "error");
            e.printStackTrace();
        }
    }
}
