/*
 * Shows the account registration form, checks its fields locally and sends a username and password
 * to the register API. onCreateView finds the views and builds the terms checkbox label from two
 * clickable spans. loadData builds the ValidatorGroup that onClick later consults, so it must run
 * before a register click is handled. A successful reply saves the returned session and opens
 * RegisterSuccessFragment. Error code -30 opens DuplicateUsernameFragment with the server's
 * suggested names, and any other failure shows the server message in a dialog. The other buttons
 * switch to mobile registration, or close the activity and broadcast a local login-cancel intent.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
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

public final class PhoneRegisterFragment extends BaseFragment implements View.OnClickListener {
    private TextInputEditText  usernameInput;
    private TextInputEditText  passwordInput;
    private Button                    registerButton;
    private ImageButton                    closeButton;
    private ImageButton mobileRegisterButton;
    private TextInputLayout confirmPasswordLayout;
    private TextInputLayout  passwordLayout;
    private ValidatorGroup      validator;
    private  CheckBox                                      tosCheckBox;
    /**
     * Filled at submit time and read later by the response callback, so the next screen receives
     * the exact text that was submitted rather than whatever is in the fields when the reply
     * arrives.
     */
    String username = "", password = "";
    int count = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register_account, container, false);
        passwordLayout = rootView.findViewById(R.id.password_float_label);
        confirmPasswordLayout = rootView.findViewById(R.id.password_confirm_float_label);
        usernameInput   = rootView.findViewById(R.id.edt_username);
        passwordInput   = rootView.findViewById(R.id.edt_password);
        registerButton  = rootView.findViewById(R.id.btn_register);
        mobileRegisterButton  = rootView.findViewById(R.id.btn_mobile_register);
        tosCheckBox = rootView.findViewById(R.id.chbox_tos);
        // Looked up in the hosting activity's layout, not in rootView, because this fragment's own
        // layout is not where the close button lives.
        closeButton     = getActivity().findViewById(R.id.btn_close);
        registerButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        mobileRegisterButton.setOnClickListener(this);
        // Makes the terms part of the checkbox label a link that opens a web page screen instead
        // of toggling the box.
        ClickableSpan tosText = new ClickableSpan() {

            @Override
            public void onClick(final View widget) {
                // cancelPendingInputEvents exists only from API 19. It drops the click still
                // queued on the checkbox, so the same tap does not also toggle the box.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents();
                }
                // WebPageFragment reads the "link" argument to choose the page; here it is "tos".
                Bundle bundle = new Bundle();
                bundle.putString("link", "tos");
                Fragment fragment = new WebPageFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragment.setArguments(bundle);
                transaction.replace(R.id.container, fragment);
                // Adding the transaction to the back stack lets Back return to this form with its
                // typed values.
                transaction.addToBackStack(null);
                transaction.commit();

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Underline is forced on after the default link styling, so the linked words stand
                // out inside the plain checkbox text.
                ds.setUnderlineText(true);
            }

        };
        // Same as tosText, except that it passes "privacy" as the link argument.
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
                transaction.commit();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }

        };
        final SpannableString tosSpan = new SpannableString(getString(R.string.tos_2));
        // The span covers the whole string, from index 0 to its length, so every character of the
        // terms label is clickable.
        tosSpan.setSpan(tosText, 0, tosSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final SpannableString privacySpan = new SpannableString(getString(R.string.lbl_pivacy_policy));
        privacySpan.setSpan(privacyText, 0, privacySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

// ^1 and ^2 in the template are replaced with the CharSequences passed in
        CharSequence tosAndPrivacyText = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tosSpan,privacySpan);
        tosCheckBox.setText(tosAndPrivacyText);

        // Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
        tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    protected void setupViews() {
        AnalyticsTracker.trackScreen(getActivity(), "account_register");
    }

    @Override
    protected void loadData() {
        // A new group is built on each loadData call, replacing any earlier one, and onClick
        // depends on it already being assigned.
        validator=new ValidatorGroup();

        TextViewValidator usernameValidator=new TextViewValidator(usernameInput);
        usernameValidator.addValidator(new EmptyValidator(context));
        RegexpValidator usernameLength=new RegexpValidator(context,R.string.validator_user_name_string_length);
        // Only ASCII letters and digits, 4 to 30 characters: "abc" fails as too short and "abc1"
        // passes.
        usernameLength.setPattern("^[A-Za-z0-9]{4,30}$");
        usernameValidator.addValidator(usernameLength);
        RegexpValidator usernameString=new RegexpValidator(context,R.string.validator_user_name_only_number);
        // The negative lookahead rejects names made only of digits: "123456" fails and "a12345"
        // passes.
        usernameString.setPattern("(?!^\\d+$)^.+$");
        usernameValidator.addValidator(usernameString);
        usernameValidator.addValidator(new SimplePasswordValidator(context,R.string.validator_simple_user));

        TextInputLayoutValidator passwordValidator=new TextInputLayoutValidator(passwordLayout);
        passwordValidator.addValidator(new EmptyValidator(context));
        RegexpValidator passwordLength=new RegexpValidator(context,R.string.validator_password_length);
        // The lookaheads require at least one letter and one digit, and the body allows 6 to 32
        // characters from letters, digits and the listed punctuation. For example, "abc123"
        // passes, "abcdef" fails for lack of a digit and "ab1" fails as too short.
        passwordLength.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$");
        passwordValidator.addValidator(passwordLength);
        passwordValidator.addValidator(new NoSpaceValidator(context));
        // Cross-field checks: the confirm field must match the password, and the username and
        // password fields are compared with each other.
        ConfirmValidator passwordConfirmValidator=new ConfirmValidator(passwordLayout,confirmPasswordLayout);
        UsernameDifferentValidator passwordDifferentValidator=new UsernameDifferentValidator(usernameInput,passwordLayout);
        CheckBoxValidator checkBoxValidator = new CheckBoxValidator(tosCheckBox);

        // The group holds five checks: username rules, password rules, confirmation match,
        // username-versus-password comparison, and the terms checkbox.
        validator.addValidator(usernameValidator);
        validator.addValidator(passwordValidator);
        validator.addValidator(passwordConfirmValidator);
        validator.addValidator(passwordDifferentValidator);
        validator.addValidator(checkBoxValidator);

    }

    @Override
    public void onClick(final View v) {
        // Debounce: a click less than 1000 ms after the last accepted one is dropped. If the last
        // click was at 5000 ms, a click at 5600 gives 600 and is ignored, while one at 6200 passes
        // and resets startTime.
        if (SystemClock.elapsedRealtime() - startTime < 1000) {
            return;
        }

        startTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btn_register:
                // No request is made and no progress is shown unless every check in the group
                // passes.
                if (validator.validateAll()) {
                    showProgress("", true);
                    username = usernameInput.getText().toString() ;
                    password = passwordInput.getText().toString();

                    // The progress indicator is already showing, so both branches below must
                    // dismiss it: the offline branch does so directly and the response callback
                    // does so first.
                    if (AppUtils.isNetworkAvailable(getActivity())) {

                        // Only the request gets the trimmed username; the username field keeps the
                        // untrimmed text that is later put in the bundle.
                        apiClient.register(tag, username.trim(), password,new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                dismissProgress();
                                try {
                                    boolean status       = response.optBoolean("status");
                                    // optBoolean and optInt return false and 0 for missing keys,
                                    // so a reply with "status" true and no "error_code" counts as
                                    // success.
                                    int     errorCode    = response.optInt("error_code");
                                    // "first_login" is read into isFirstLogin and passed to
                                    // trackRegistration. optInt gives 0 when the key is absent.
                                    int      isFirstLogin = response.optInt("first_login");

                                    if (status && errorCode == 0) {
                                        AnalyticsTracker.trackEvent("api_register_account", "success", "success");
                                        // The session is built from the reply and saved before any
                                        // navigation, so the next screen and later logins see the
                                        // new account.
                                        SplaySession user = SplaySession.fromJson(response);
                                        preferences.saveSession(user);
                                        AnalyticsTracker.trackRegistration("splay_account", isFirstLogin);
                                        Fragment fragment = new RegisterSuccessFragment();
                                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("com.valraren.gamesdk.user_name", username);
                                        bundle.putString("com.valraren.gamesdk.user_pw", password);
                                        // RegisterSuccessFragment receives the submitted
                                        // credentials together with the parsed session object.
                                        bundle.putParcelable("com.valraren.gamesdk.user", user);
                                        fragment.setArguments(bundle);
                                        transaction.replace(R.id.container, fragment);
                                        transaction.addToBackStack(null);
                                        transaction.commit();

                                    } else if (errorCode == -30) {
                                        AnalyticsTracker.trackEvent("api_register_account", "error", "error: "+errorCode);
                                        // On -30, the server's "data" array holds alternative
                                        // names. It is passed on as its JSON text and parsed again
                                        // by the next screen.
                                        JSONArray suggestNames = response.optJSONArray("data");
                                        if (suggestNames != null) {

                                            Fragment fragment = new DuplicateUsernameFragment();
                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("com.valraren.gamesdk.user_name", username);
                                            bundle.putString("com.valraren.gamesdk.user_name.list", suggestNames.toString());
                                            bundle.putString("com.valraren.gamesdk.user_pw", password);
                                            fragment.setArguments(bundle);
                                            transaction.replace(R.id.container, fragment);
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        } else {
                                            // A -30 reply without a suggestion array ends here
                                            // with a generic toast, and the user stays on the
                                            // form.
                                            AnalyticsTracker.trackEvent("api_register_account", "error", "error: suggestion_names_empty");
                                            Toast.makeText(context,getString(R.string.error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        // The server's own "message" is shown to the user and also
                                        // reduced to an analytics label by AppUtils.toEventLabel.
                                        String msg  = response.optString("message");
                                        AnalyticsTracker.trackEvent("api_register_account", "error", AppUtils.toEventLabel(msg));
                                        DialogHelper.showMessage(context, context.getResources().getString(R.string.title_register_err), msg,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                    }
                                } catch (Exception e) {
                                    // A runtime failure while handling the reply, such as a failed
                                    // session parse, is only logged, after the progress has
                                    // already been dismissed.
                                    e.printStackTrace();
                                }
                            }
                        }, createErrorListener("api_register_account",getString(R.string.maintain_error_message)));
                    } else {
                        dismissProgress();
                        Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                    }

                }
                break;

            case R.id.btn_mobile_register:
                // Unlike the other transitions, this one uses getFragmentManager and the
                // container_1 view, so it swaps only the area holding this form.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment fragment = new MobileRegisterFragment();
                transaction.replace(R.id.container_1, fragment);
                transaction.addToBackStack(null);
                transaction.commit();


                break;

            case R.id.btn_close:
                // RESULT_OK is set even though this is a cancel, then the activity is finished.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                // The cancel is announced through a LocalBroadcastManager broadcast, so only
                // receivers in this app process that are registered for this action hear it.
                Intent intent = new Intent("com.splay.login.cancel");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;

            default:
                break;
        }
    }



}
