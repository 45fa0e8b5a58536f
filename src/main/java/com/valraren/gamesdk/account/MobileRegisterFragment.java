/*
 * Builds the phone-number registration screen. onCreateView inflates the form and puts the terms
 * and privacy links into the check box label. loadData gathers the field validators into one
 * group. onClick submits the form, switches to another registration fragment, or cancels the whole
 * flow. A submit goes ahead only when the group's validateAll passes and the device reports a
 * network; the trimmed number and the password then go to the API client with a success listener
 * and an error listener. loadData wraps the views that onCreateView found, so those fields must be
 * set before it runs.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.validation.TextInputLayoutValidator;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.view.CheckBoxValidator;
import com.valraren.gamesdk.validation.view.ConfirmValidator;
import com.valraren.gamesdk.validation.rule.EmptyValidator;
import com.valraren.gamesdk.validation.rule.NoSpaceValidator;
import com.valraren.gamesdk.validation.rule.PhoneValidator;
import com.valraren.gamesdk.validation.rule.RegexpValidator;
import com.valraren.splay.R;

public final class MobileRegisterFragment extends BaseFragment implements View.OnClickListener {
    /**
     * These hold the values read from the form at the last submit that passed validation; they
     * stay empty until then.
     */
    String username = "";
    String password = "";
    TextInputEditText usernameInput;
    TextInputEditText passwordInput;
    CountryCodePicker countryCodePicker;
    private ValidatorGroup validator;
    private ImageButton mobileRegisterButton;
    private TextInputLayout passwordLayout;
    private TextInputLayout passwordConfirmLayout;
    private CheckBox tosCheckBox;
    private Button registerButton;
    private ImageButton closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register_mobile, container, false);
        usernameInput = rootView.findViewById(R.id.edt_username);
        passwordInput = rootView.findViewById(R.id.edt_password);
        passwordLayout = rootView.findViewById(R.id.password_float_label);
        passwordConfirmLayout = rootView.findViewById(R.id.password_confirm_float_label);
        countryCodePicker = rootView.findViewById(R.id.ccp);
        tosCheckBox = rootView.findViewById(R.id.chbox_tos);

        // Tapping the terms word opens WebPageFragment with link "tos" in the activity's
        // container. The transaction goes on the back stack, so Back returns to this form.
        ClickableSpan tosText = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // cancelPendingInputEvents exists only from API 19 on. It drops the check box's
                // own queued click, so tapping the link does not also toggle the box.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.cancelPendingInputEvents();
                }
                Bundle bundle = new Bundle();
                bundle.putString("link", "tos");
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment fragment = new WebPageFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

            @Override
            public void updateDrawState(TextPaint tp) {
                // The superclass sets the usual link colour, and the underline is then forced on
                // so the word reads as a link.
                super.updateDrawState(tp);
                tp.setUnderlineText(true);
            }
        };

        // Same flow as the terms span, but it passes "privacy", so WebPageFragment picks the
        // privacy page and title.
        ClickableSpan privacyText = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.cancelPendingInputEvents();
                }
                Bundle bundle = new Bundle();
                bundle.putString("link", "privacy");
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment fragment = new WebPageFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

            @Override
            public void updateDrawState(TextPaint tp) {
                super.updateDrawState(tp);
                tp.setUnderlineText(true);
            }
        };
        // Each span covers its whole word. expandTemplate then puts the two spanned words into the
        // ^1 and ^2 slots of the tos_and_privacy template and keeps their spans.
        SpannableString tosSpan = new SpannableString(getString(R.string.tos_2));
        tosSpan.setSpan(tosText, 0, tosSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString privacySpan = new SpannableString(getString(R.string.lbl_pivacy_policy));
        privacySpan.setSpan(privacyText, 0, privacySpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        CharSequence tos = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tosSpan, privacySpan);
        tosCheckBox.setText(tos);
        // Without LinkMovementMethod the spans would still be drawn, but taps on them would not
        // reach their onClick.
        tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        registerButton = rootView.findViewById(R.id.btn_register);
        mobileRegisterButton = rootView.findViewById(R.id.btn_mobile_register);
        // The close button lives in the host activity's layout, not in this fragment's view, so it
        // is looked up through getActivity().
        closeButton = getActivity().findViewById(R.id.btn_close);
        registerButton.setOnClickListener(this);
        mobileRegisterButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void setupViews() {
        AnalyticsTracker.trackScreen((Activity) context, "mobile_register");
    }


    @Override
    protected void loadData() {
        // Each call builds a new group. The username field is wrapped twice, once with an empty
        // check and once with a phone check. The confirm validator gets both the password layout
        // and the confirmation layout.
        validator = new ValidatorGroup();

        TextViewValidator usernameValidator = new TextViewValidator(usernameInput);
        usernameValidator.addValidator(new EmptyValidator(context));

        TextViewValidator usernamePhoneValidator = new TextViewValidator(usernameInput);
        usernamePhoneValidator.addValidator(new PhoneValidator(context));

        TextInputLayoutValidator passwordValidator = new TextInputLayoutValidator(passwordLayout);
        passwordValidator.addValidator(new EmptyValidator(context));
        RegexpValidator regexpValidator = new RegexpValidator(context,R.string.validator_password_length);
        // 6 to 32 characters with at least one letter and one digit
        regexpValidator.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$");
        passwordValidator.addValidator(regexpValidator);
        // Password checks are added in this order: not empty, the regexp pattern, then no spaces.
        passwordValidator.addValidator(new NoSpaceValidator(context));

        ConfirmValidator confirmPasswordValidator = new ConfirmValidator(passwordLayout, passwordConfirmLayout);
        CheckBoxValidator acceptValidator = new CheckBoxValidator(tosCheckBox);
        // The group receives its validators in this order: username empty, password, username
        // phone, confirmation, terms box.
        validator.addValidator(usernameValidator);
        validator.addValidator(passwordValidator);
        validator.addValidator(usernamePhoneValidator);
        validator.addValidator(confirmPasswordValidator);
        validator.addValidator(acceptValidator);
    }


    @Override
    public void onClick(View view) {
        // Debounce using BaseFragment's startTime. A click less than 1000 ms after the last
        // accepted one is dropped. For example, a click accepted at 5000 ms is followed by one at
        // 5600 ms that is ignored and one at 6200 ms that is accepted. Only accepted clicks move
        // startTime.
        if (SystemClock.elapsedRealtime() - startTime < 1000L)
            return;
        startTime = SystemClock.elapsedRealtime();

        int id = view.getId();
        if (id == R.id.btn_register) {
            if (validator.validateAll()) {
                // The progress indicator is shown before the network check, so the offline branch
                // has to dismiss it again.
                showProgress("", true);
                username = usernameInput.getText().toString();
                password = passwordInput.getText().toString();
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    // The number is trimmed but the password is sent as typed.
                    // RegisterResponseListener receives this fragment, and the error listener is
                    // created with the tag "api_register_mobile" and the unknown-error text.
                    apiClient.registerMobile(tag,
                            username.trim(),
                            password,
                            new RegisterResponseListener(this),
                            createErrorListener("api_register_mobile", getString(R.string.unknown_error))
                    );
                }
                else {
                    dismissProgress();
                    Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (id == R.id.btn_mobile_register) {
            // This uses the fragment's own manager and container_1, unlike the link spans, which
            // use the activity's manager and container.
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = new PhoneRegisterFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_1, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        else if (id == R.id.btn_close) {
            // Closing reports RESULT_OK to the activity. The local broadcast
            // "com.splay.login.cancel" then tells receivers inside this app that login was
            // cancelled.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            Intent intent = new Intent("com.splay.login.cancel");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
