/*
 * Final step of a forgotten-password flow: it takes the account, an otp and a lastDigits value
 * from the fragment arguments, collects a new password, validates it and sends it with
 * resetForgotPassword. onCreateView must run first because it reads the arguments, and loadData
 * builds the validator group from user.username, so it expects a user argument. The reset button
 * is debounced, runs every validator, then checks the network before calling the API with a
 * progress indicator shown. On success a confirmation dialog ends this activity and starts
 * AuthenActivity; a failed response shows the server message as a toast.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.TextInputLayoutValidator;
import com.valraren.gamesdk.validation.rule.EmptyValidator;
import com.valraren.gamesdk.validation.rule.NotEqualValidator;
import com.valraren.gamesdk.validation.rule.NoSpaceValidator;
import com.valraren.gamesdk.validation.rule.RegexpValidator;
import com.valraren.gamesdk.validation.view.ConfirmValidator;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONObject;

public final class ResetPasswordFragment extends BaseFragment implements
        View.OnClickListener {
    private TextInputEditText usernameField;
    private TextInputEditText passwordField;
    private ImageButton closeButton;
    private Button resetButton;
    private Bundle arguments;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    /**
     * Passed through unchanged to resetForgotPassword together with otp; both stay null when their
     * argument keys are absent.
     */
    private String lastDigits;
    private String otp;
    /**
     * Read as a Parcelable; its username is both sent with the reset request and compared against
     * the new password in loadData.
     */
    private UserInfo user;
    /**
     * Built in loadData, so onClick expects loadData to have run before the reset button is
     * tapped.
     */
    private ValidatorGroup validator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw_3, container,
                false);

        passwordLayout = (TextInputLayout) rootView
                .findViewById(R.id.password_float_label);
        confirmPasswordLayout = (TextInputLayout) rootView
                .findViewById(R.id.password_confirm_float_label);
        usernameField = (TextInputEditText) rootView
                .findViewById(R.id.edt_username);
        passwordField = (TextInputEditText) rootView
                .findViewById(R.id.edt_password);
        closeButton = rootView.findViewById(R.id.btn_close);
        resetButton = rootView.findViewById(R.id.btn_reset_pw);

        resetButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user"))
                user = arguments
                        .getParcelable("com.valraren.gamesdk.user");

            if (arguments.containsKey("com.valraren.last.digits"))
                lastDigits = arguments.getString("com.valraren.last.digits");

            if (arguments.containsKey("com.valraren.otp"))
                otp = arguments.getString("com.valraren.otp");
        }

        return rootView;
    }

    @Override
    protected void setupViews() {
        AnalyticsTracker.trackScreen((Activity) context, "forgot_password_3");
    }

    @Override
    protected void loadData() {

        validator = new ValidatorGroup();


        TextInputLayoutValidator passwordValidator = new TextInputLayoutValidator(
                passwordLayout);
        // All rules below are attached to the password layout, in this order: not empty, pattern,
        // not equal to the username, no spaces.
        passwordValidator.addValidator(new EmptyValidator(context));


        RegexpValidator passwordLength = new RegexpValidator(context,
                R.string.validator_password_length);

        // 6 to 32 characters, at least one letter and one digit
        passwordLength.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$");
        passwordValidator.addValidator(passwordLength);

        // Needs user to have been supplied in the arguments, since its username is read here.
        passwordValidator.addValidator(new NotEqualValidator(context, user.username, R.string.validator_username_different_from_pass));

        passwordValidator.addValidator(new NoSpaceValidator(context));

        // Only passwordField's text is sent to the server, so the confirm field matters only
        // through this match check.
        ConfirmValidator confirmValidator = new ConfirmValidator(passwordLayout, confirmPasswordLayout);

        validator.addValidator(passwordValidator);
        validator.addValidator(confirmValidator);

        setTitleHtml(getString(R.string.lbl_title_forgot_pass_s3));
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_close) {

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();

        } else if (i == R.id.btn_reset_pw) {
            // Same 1000 ms debounce as elsewhere: accepted at 5000 ms, a tap at 5600 returns here,
            // one at 6100 goes through.
            if (SystemClock.elapsedRealtime() - startTime < 1000)
                return;

            startTime = SystemClock.elapsedRealtime();

            if (validator.validateAll()) {
                // Progress is shown before the network check, which is why the offline branch has
                // to dismiss it again.
                showProgress("", true);
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    // The password is trimmed before sending, so leading or trailing whitespace
                    // never reaches the server.
                    apiClient.resetForgotPassword(tag, user.username, otp,
                            lastDigits, passwordField.getText().toString()
                                    .trim(), new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject data) {

                                    // Dismissed first so the progress indicator goes away whatever
                                    // the response contains.
                                    dismissProgress();

                                    try {

                                        // optBoolean and optInt default to false and 0 for missing
                                        // keys, so {"status":true} counts as success while a body
                                        // without status falls to the error branch.
                                        boolean status = data.optBoolean("status");
                                        int errorCode = data.optInt("error_code");

                                        // Parse the response data and use it to update our UI
                                        if (status && errorCode == 0) {
                                            AnalyticsTracker.trackEvent("api_reset_pass_mobile", "success", "success");
                                            DialogHelper.showMessage(context, getString(R.string.notice),
                                                    getString(R.string.update_password_successfully), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            try {
                                                                // Sets RESULT_OK and finishes the hosting activity,
                                                                // then opens AuthenActivity with NEW_TASK and
                                                                // CLEAR_TOP so the player can sign in with the new
                                                                // password.
                                                                getActivity().setResult(Activity.RESULT_OK);
                                                                ((Activity) context).finish();

                                                                Intent intent = new Intent(context, AuthenActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                ((Activity) context)
                                                                        .startActivityForResult(intent,
                                                                                10024);

                                                                dialog.dismiss();

                                                            } catch (Exception e) {

                                                            }
                                                        }
                                                    });
                                        } else {
                                            // The server's message is shown as is and also turned
                                            // into an analytics label through
                                            // AppUtils.toEventLabel.
                                            String error = data.optString("message");
                                            AnalyticsTracker.trackEvent("api_reset_pass_mobile", "error", AppUtils.toEventLabel(error));
                                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        // Any exception while handling the response is only logged
                                        // and tracked with a generic error label; the user sees
                                        // nothing.
                                        AnalyticsTracker.trackEvent("api_reset_pass_mobile", "error", "error");
                                        e.printStackTrace();
                                    }
                                }
                            }, createErrorListener("api_reset_pass_mobile", context.getString(R.string.maintain_error_message)));
                } else {
                    // Reached only when no network is available, before any request is made.
                    dismissProgress();
                    Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
