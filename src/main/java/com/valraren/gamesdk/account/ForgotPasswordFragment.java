/*
 * Forgot-password entry screen: the user types a username, which must not be empty, and Next looks
 * that account up on the server. onCreateView wires the buttons, loadData builds the validator and
 * the title, and onClick sends getUserInfoByName. ForgotPasswordResponseListener turns the answer
 * into the next screen or a toast.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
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

import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.validation.TextInputLayoutValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyValidator;
import com.valraren.splay.R;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public final class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener {

    private TextInputLayout        usernameLayout;
    private TextInputEditText      usernameInput;
    private ValidatorGroup         validatorGroup;

    public ForgotPasswordFragment() { }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw, container, false);

        Button nextButton = rootView.findViewById(R.id.btn_next);
        ImageButton closeButton = rootView.findViewById(R.id.btn_close);
        usernameInput = rootView.findViewById(R.id.edt_username);
        usernameLayout = rootView.findViewById(R.id.username_float_label);

        nextButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    protected final void loadData() {
        validatorGroup = new ValidatorGroup();

        final TextInputLayoutValidator usernameLayoutValidator = new TextInputLayoutValidator(usernameLayout);
        usernameLayoutValidator.addValidator(new EmptyValidator(context));
        validatorGroup.addValidator(usernameLayoutValidator);

        String title = getString(R.string.lbl_title_forgot_pass);
        setTitleHtml(title);
    }

    @Override
    protected final void setupViews() {
        // Casts context to Activity, so this needs the fragment's context to be its host activity.
        AnalyticsTracker.trackScreen((Activity) context, "forgot_password");
    }

    @Override
    public final void onClick(View view) {
        int viewId = view.getId();

        // btn close
        if (viewId == R.id.btn_close) {
            // Close ends the whole activity with RESULT_OK instead of going back one screen.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return;
        }
        // Clicks from any view other than Next are ignored.
        if (viewId != R.id.btn_next) {
            return;
        }
        // kiểm tra xem người dùng có spam hay không
        long currentMillis = SystemClock.elapsedRealtime();
        // Same 1000 ms throttle as the other account screens: a second tap 400 ms after an
        // accepted one returns here.
        if (currentMillis - startTime < 1000) {
            return;
        }
        startTime = SystemClock.elapsedRealtime();

        if (validatorGroup.validateAll()) {
            // The progress is dismissed on the offline branch or by ForgotPasswordResponseListener
            // when the answer arrives.
            showProgress("", true);
            if (AppUtils.isNetworkAvailable(getActivity())) {
                // The raw text is sent untrimmed; only emptiness is checked before this call.
                apiClient.getUserInfoByName(tag,
                        usernameInput.getText().toString(), new ForgotPasswordResponseListener(this),
                        createErrorListener("api_user_info", context.getString(R.string.maintain_error_message)));
            } else {
                dismissProgress();
                Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
