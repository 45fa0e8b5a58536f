/*
 * Collects a username and password, checks them with the same rules as plain registration, and
 * sends them through updateProfile together with the device id. onCreateView wires the form and
 * the clickable terms and privacy links inside the checkbox label. loadData builds the validator
 * group and sets the screen title, and onClick sends nothing unless that group passes. Both fields
 * are trimmed before sending, and the same trimmed values go to RegisterSuccessFragment on
 * success. On error -30 with suggestions, they go to DuplicateUsernameFragment with KEY_IS_GUEST
 * set. Other failures show the server message in a dialog.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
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

import com.android.volley.Response;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AccountConstants;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.TextInputLayoutValidator;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.rule.EmptyValidator;
import com.valraren.gamesdk.validation.rule.NoSpaceValidator;
import com.valraren.gamesdk.validation.rule.RegexpValidator;
import com.valraren.gamesdk.validation.rule.SimplePasswordValidator;
import com.valraren.gamesdk.validation.view.CheckBoxValidator;
import com.valraren.gamesdk.validation.view.ConfirmValidator;
import com.valraren.gamesdk.validation.view.UsernameDifferentValidator;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that turns the current guest login into a named account. The request is tied to this
 * device through AppUtils.getDeviceId().
 */
public final class RegisterGuestAccountFragment extends BaseFragment implements View.OnClickListener {
    private TextInputEditText  usernameInput;
    private TextInputEditText  passwordInput;
    private Button                    registerButton;
    private ImageButton                    closeButton;
    private TextInputLayout confirmPasswordLayout;
    private TextInputLayout  passwordLayout;
    private ValidatorGroup      validator;
    private  CheckBox  tosCheckBox;
    /**
     * Set at submit time and read by the response callback, so the next screen receives the
     * trimmed values that were actually sent.
     */
    String username = "", password = "";


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register_guest_account, container, false);
        passwordLayout = rootView.findViewById(R.id.password_float_label);
        confirmPasswordLayout = rootView.findViewById(R.id.password_confirm_float_label);
        usernameInput   = rootView.findViewById(R.id.edt_username);
        passwordInput   = rootView.findViewById(R.id.edt_password);
        registerButton  = rootView.findViewById(R.id.btn_register);
        tosCheckBox = rootView.findViewById(R.id.chbox_tos);
        // Unlike the plain registration screen, the close button is found in this fragment's own
        // layout.
        closeButton     = rootView.findViewById(R.id.btn_close);
        registerButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Turns the terms part of the checkbox label into a link to the terms web page instead of
        // a checkbox toggle.
        ClickableSpan tosText = new ClickableSpan() {

            @Override
            public void onClick(final View widget) {
                // cancelPendingInputEvents exists only from API 19. It drops the checkbox click
                // still pending from this tap, so opening the link does not also toggle the box.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents();
                }
                Bundle bundle = new Bundle();
                // WebPageFragment chooses its page from the "link" argument; "tos" selects the
                // terms page.
                bundle.putString("link", "tos");
                Fragment fragment = new WebPageFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragment.setArguments(bundle);
                transaction.replace(R.id.container, fragment);
                // Back-stacked so Back returns to this form with its input intact.
                transaction.addToBackStack(null);
                transaction.commit();

            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }

        };
        // Same as tosText, except that it passes "privacy" to WebPageFragment.
        ClickableSpan privacyText = new ClickableSpan() {

            @Override
            public void onClick(final View widget) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents();
                }
                Bundle bundle = new Bundle();
                bundle.putString("link", "privacy");
                Fragment fragment = new WebPageFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragment.setArguments(bundle);
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();        }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }

        };
        final SpannableString tosSpan = new SpannableString(getString(R.string.tos_2));
        // The span covers the whole label string, from index 0 to its length.
        tosSpan.setSpan(tosText, 0, tosSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final SpannableString privacySpan = new SpannableString(getString(R.string.lbl_pivacy_policy));
        privacySpan.setSpan(privacyText, 0, privacySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

// ^1 and ^2 in the template are replaced with the CharSequences passed in
        CharSequence tosAndPrivacyText = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tosSpan,privacySpan);
        tosCheckBox.setText(tosAndPrivacyText);

        // LinkMovementMethod routes taps on the label to the ClickableSpans; without it the links
        // would not respond.
        tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    protected void setupViews() {
        AnalyticsTracker.trackScreen(getActivity(), "guest_login_register");
    }

    @Override
    protected void loadData() {
        // The same five checks as plain registration, in the same order. onClick depends on this
        // method having assigned the group.
        validator=new ValidatorGroup();
        TextViewValidator usernameValidator=new TextViewValidator(usernameInput);
        usernameValidator.addValidator(new EmptyValidator(context));
        RegexpValidator usernameLength=new RegexpValidator(context,R.string.validator_user_name_string_length);
        // 4 to 30 ASCII letters or digits only: "abc" fails and "abc1" passes.
        usernameLength.setPattern("^[A-Za-z0-9]{4,30}$");
        usernameValidator.addValidator(usernameLength);
        RegexpValidator usernameString=new RegexpValidator(context,R.string.validator_user_name_only_number);
        // Rejects names that are only digits: "123456" fails and "a12345" passes.
        usernameString.setPattern("(?!^\\d+$)^.+$");
        usernameValidator.addValidator(usernameString);
        usernameValidator.addValidator(new SimplePasswordValidator(context,R.string.validator_simple_user));

        TextInputLayoutValidator passwordValidator=new TextInputLayoutValidator(passwordLayout);
        passwordValidator.addValidator(new EmptyValidator(context));
        RegexpValidator passwordLength=new RegexpValidator(context,R.string.validator_password_length);
        // The password needs a letter and a digit, 6 to 32 characters from letters, digits and the
        // listed punctuation. For example, "abc123" passes and "abcdef" fails.
        passwordLength.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$");
        passwordValidator.addValidator(passwordLength);
        passwordValidator.addValidator(new NoSpaceValidator(context));
        ConfirmValidator passwordConfirmValidator=new ConfirmValidator(passwordLayout,confirmPasswordLayout);
        UsernameDifferentValidator passwordDifferentValidator=new UsernameDifferentValidator(usernameInput,passwordLayout);
        CheckBoxValidator checkBoxValidator = new CheckBoxValidator(tosCheckBox);
        validator.addValidator(usernameValidator);
        validator.addValidator(passwordValidator);
        validator.addValidator(passwordConfirmValidator);
        validator.addValidator(passwordDifferentValidator);
        validator.addValidator(checkBoxValidator);
        // The title is set after the validators, as the last step of loading this screen.
        setTitleHtml(getString(R.string.title_bind_account));

    }

    @Override
    public void onClick(final View v) {
        // Clicks within 1000 ms of the last accepted click are ignored. After an accepted click at
        // 5000 ms, one at 5700 is dropped and one at 6100 goes through.
        if (SystemClock.elapsedRealtime() - startTime < 1000) {
            return;
        }

        startTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btn_register:
                if (validator.validateAll()) {
                    showProgress("", true);
                    // Both values are trimmed here, so " abc1 " is sent, and passed to the next
                    // screen, as "abc1".
                    username = usernameInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();

                    // Progress is already showing; the offline branch and the response callback
                    // each dismiss it.
                    if (AppUtils.isNetworkAvailable(getActivity())) {

                        // The device id ties the new credentials to the guest login held by this
                        // device.
                        apiClient.updateProfile(tag, AppUtils.getDeviceId(context), username ,password ,"", new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                dismissProgress();
                                try {
                                    boolean status       = response.optBoolean("status");
                                    // optInt and optBoolean fall back to 0 and false, so a missing
                                    // "error_code" with "status" true is treated as success.
                                    int     errorCode    = response.optInt("error_code");
                                    int     first_login    = response.optInt("first_login");


                                    if (status && errorCode == 0) {
                                        AnalyticsTracker.trackEvent("api_register_guest_login", "success", "success");
                                        SplaySession user = SplaySession.fromJson(response);
                                        // The returned session replaces the stored one before
                                        // navigating, so later screens see the bound account.
                                        preferences.saveSession(user);

                                        // No trackRegistration call is made here; the success is
                                        // recorded only through the api_register_guest_login event
                                        // above.
                                        Fragment fragment = new RegisterSuccessFragment();
                                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("com.valraren.gamesdk.user_name", username);
                                        bundle.putString("com.valraren.gamesdk.user_pw", password);
                                        bundle.putParcelable("com.valraren.gamesdk.user", user);
                                        fragment.setArguments(bundle);
                                        transaction.replace(R.id.container, fragment);
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    } else if(errorCode == -30) {
                                        AnalyticsTracker.trackEvent("api_register_guest_login", "error", "error: "+errorCode);
                                        // On -30, the "data" array holds suggested names and is
                                        // forwarded as its JSON text.
                                        JSONArray suggestNames = response.optJSONArray("data");
                                        if (suggestNames != null) {
                                            Fragment fragment = new DuplicateUsernameFragment();
                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("com.valraren.gamesdk.user_name", username);
                                            bundle.putString("com.valraren.gamesdk.user_name.list", suggestNames.toString());
                                            // KEY_IS_GUEST tells DuplicateUsernameFragment to continue
                                            // with the guest-binding flow rather than plain
                                            // registration.
                                            bundle.putBoolean(AccountConstants.KEY_IS_GUEST, true);
                                            bundle.putString("com.valraren.gamesdk.user_pw", password);
                                            fragment.setArguments(bundle);
                                            transaction.replace(R.id.container, fragment);
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    }else{
                                        // The server's "message" is shown in a dialog and logged
                                        // to analytics through AppUtils.toEventLabel.
                                        String msg  = response.optString("message");
                                        AnalyticsTracker.trackEvent("api_register_guest_login", "error", AppUtils.toEventLabel(msg));
                                        DialogHelper.showMessage(context, context.getResources().getString(R.string.title_register_err), msg,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                    }
                                } catch (Exception e) {
                                    // A runtime failure while reading the reply or saving the
                                    // session is only logged; progress was already dismissed at
                                    // the top of the callback.
                                    e.printStackTrace();
                                }
                            }
                        }, createErrorListener("api_register_guest_login",getString(R.string.unknown_error)));
                    } else {
                        dismissProgress();
                        Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                    }

                }
                break;

            case R.id.btn_close:
                // Closing sets RESULT_OK and finishes the activity; unlike the plain registration
                // screen, no cancel broadcast is sent.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;


            default:
                break;
        }
    }


}
