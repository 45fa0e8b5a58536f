/*
 * Handles the register call fired by the refresh icon in DuplicateUsernameFragment and uses it to
 * refresh the suggestion list. An error_code of -30 is read as the expected answer carrying
 * suggested names in data, which replace the radio buttons in the fragment's group. Any other code
 * shows the server message in a dialog.
 */
package com.valraren.gamesdk.account;

import android.content.res.Resources;
import android.widget.RadioButton;

import com.android.volley.Response;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * xử lý dữ liệu sau khi call api đăng kí để lấy danh sách username gợi ý trong
 * {@link DuplicateUsernameFragment}
 */

final class UserListResponseListener implements Response.Listener<JSONObject> {
    private final DuplicateUsernameFragment fragment;

    UserListResponseListener(DuplicateUsernameFragment duplicateUsernameFragment) {
        fragment = duplicateUsernameFragment;
    }

    @Override
    public final void onResponse(JSONObject response) {
        fragment.dismissProgress();
        try {
            // A missing error_code throws and is caught at the end, so nothing is shown.
            int errorCode = response.getInt("error_code");
            // Only -30 leads to the list update; every other code, 0 included, goes to the error
            // dialog.
            if (errorCode==-30) {
                JSONArray jsonArray = response.optJSONArray("data");
                AnalyticsTracker.trackEvent("api_register_account", "success", "success");
                if (jsonArray!=null){
                    try {
                        // Existing buttons are removed only when the new list has entries, so an
                        // empty or absent data array keeps the current suggestions.
                        if (jsonArray.length()>0){
                            fragment.accountRadioGroup.removeAllViews();
                            // Each entry's UserName becomes one radio button; an entry without the
                            // key gives an empty label.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                RadioButton radioButton = new RadioButton(fragment.context);
                                radioButton.setText(jsonObject.optString("UserName"));
                                fragment.accountRadioGroup.addView(radioButton);
                            }
                        }
                    } catch (JSONException e) {
                        // An entry that is not a JSON object stops the loop here, leaving only the
                        // buttons added before it.
                        AnalyticsTracker.trackEvent("api_register_account", "error", "json_exception");
                        e.printStackTrace();
                    }
                }
            } else {
                String error = response.optString("message");
                AnalyticsTracker.trackEvent("api_register_account", "error", AppUtils.toEventLabel(error));
                // neu co loi thi tao 1 root dialog va show message loi tra ve tu server
                Resources res = fragment.context.getResources();
                DialogHelper.showMessage(fragment.context,
                        res.getString(R.string.title_register_err), error, new UserListErrorDialogListener(this));
            }
        } catch (JSONException e) {
            AnalyticsTracker.trackEvent("api_register_account", "error", "json_exception");
            e.printStackTrace();
        }
    }
}
