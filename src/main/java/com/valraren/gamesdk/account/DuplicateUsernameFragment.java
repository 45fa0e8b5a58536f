/*
 * Shows a sign-up screen that offers server-suggested usernames as radio buttons, lets the user
 * pick one or type a name, validates it, and registers it. A normal account is sent as a plain
 * register call; a guest session is sent as a profile update. onCreateView reads the password,
 * suggestion list, username and guest flag from the arguments. loadData builds the validators from
 * those values, and onClick sends the request. The answer goes to RegisterResponseListener or
 * GuestRegisterResponseListener, which call back into showRegisterSuccessFragment. The refresh
 * icon asks for a new suggestion list, which UserListResponseListener puts into the radio group.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AccountConstants;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.validation.TextInputLayoutValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyValidator;
import com.valraren.gamesdk.validation.rule.NotEqualValidator;
import com.valraren.gamesdk.validation.rule.RegexpValidator;
import com.valraren.gamesdk.validation.rule.SimplePasswordValidator;
import com.valraren.gamesdk.widgets.ActionListener;
import com.valraren.gamesdk.widgets.ActionTextInputEditText;
import com.valraren.splay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public final class DuplicateUsernameFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton closeButton;
    ActionTextInputEditText usernameInput;
    TextInputLayout usernameLayout;
    /**
     * Holds one RadioButton per suggested username. It is filled here from the arguments and
     * rebuilt by UserListResponseListener, which reaches this field directly.
     */
    RadioGroup accountRadioGroup;

    private Button guestLoginButton;
    private Bundle args;
    /**
     * Starts as the name from the arguments and is what the refresh action sends. It is replaced
     * by the typed text once register passes validation.
     */
    String username = "";
    /**
     * Set only from the arguments. It is sent unchanged with every register and updateProfile call
     * and is the value the NotEqualValidator compares the username against.
     */
    String password = "";
    /**
     * Decides what register does: true sends updateProfile with the stored access token, false
     * sends a plain register call.
     */
    private boolean isGuest = false;

    private ValidatorGroup validatorGroup;

    public DuplicateUsernameFragment() {
        // Required empty public constructor
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_duplicate_username, container, false);

        usernameInput = rootView.findViewById(R.id.edt_username);
        usernameLayout = rootView.findViewById(R.id.username_float_label);
        accountRadioGroup = rootView.findViewById(R.id.radio_group_username);
        Button registerButton = rootView.findViewById(R.id.btn_register);
        guestLoginButton = rootView.findViewById(R.id.btn_guest_login);
        closeButton = rootView.findViewById(R.id.btn_close);
        registerButton.setOnClickListener(this);
        guestLoginButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        usernameInput.setActionIconId(R.drawable.ic_refresh_blue);
        // The refresh icon re-sends register with the current username field and the password, not
        // the typed text, and hands the answer to UserListResponseListener so the suggestions are
        // rebuilt. No progress is shown and no click throttle applies here.
        usernameInput.setListener(new ActionListener() {
            @Override
            public void onAction() {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    apiClient.register(tag, username, password, new UserListResponseListener(DuplicateUsernameFragment.this),
                            createErrorListener("api_register_account", context.getString(R.string.maintain_error_message)));
                } else {
                    Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // chon username tu danh sach goi y
        accountRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // checkedId is -1 when the check is cleared, and findViewById(-1) finds nothing,
                // so the null test skips that case.
                RadioButton radioButton = rootView.findViewById(checkedId);
                if (radioButton != null) {
                    usernameInput.setText(radioButton.getText());
                }
            }
        });

        if (getArguments() != null) {
            args = getArguments();

            if (args.containsKey("com.valraren.gamesdk.user_pw")) {
                password = args.getString("com.valraren.gamesdk.user_pw");
            }
            if (args.containsKey("com.valraren.gamesdk.user_name.list")) {
                // Expected as a JSON array of objects with a UserName key. For example,
                // [{"UserName":"abc12"},{"UserName":"abc13"}] yields two radio buttons; an object
                // without the key yields a button with empty text.
                String usernameList = args.getString("com.valraren.gamesdk.user_name.list");
                try {
                    JSONArray jsonArray = new JSONArray(usernameList);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            RadioButton radioButton = new RadioButton(context);
                            radioButton.setText(jsonObject.optString("UserName"));
                            accountRadioGroup.addView(radioButton);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON only logs the trace and leaves the group without buttons. The
                    // username and guest flag below are still read because the catch is local to
                    // the list parsing.
                    e.printStackTrace();
                }
            }

            if (args.containsKey("com.valraren.gamesdk.user_name")) {
                username = args.getString("com.valraren.gamesdk.user_name");
            }

            if (args.containsKey(AccountConstants.KEY_IS_GUEST)) {
                isGuest = args.getBoolean(AccountConstants.KEY_IS_GUEST);
            }
        }

        return rootView;
    }

    @Override
    protected final void loadData() {

        validatorGroup = new ValidatorGroup();
        // Khởi tạo trình validate của input username
        final TextInputLayoutValidator usernameLayoutValidator = new TextInputLayoutValidator(usernameLayout);
        // Thêm các tiêu chí vào Validate username, tiêu chí không được rỗng
        usernameLayoutValidator.addValidator(new EmptyValidator(context));

        // Tiêu chí chiều dài và ký tự của username, không được chỉ là số
        RegexpValidator userNameLengthValidator = new RegexpValidator(context, R.string.validator_user_name_string_length);
        // Accepts 4 to 30 ASCII letters or digits and nothing else: "ab" and "ab_cd" fail, "abcd"
        // passes.
        userNameLengthValidator.setPattern("^[A-Za-z0-9]{4,30}$"); // 4 -> 30 chu cai, so
        usernameLayoutValidator.addValidator(userNameLengthValidator);
        RegexpValidator userNameRegexpValidator = new RegexpValidator(context, R.string.validator_user_name_only_number);
        // The negative lookahead rejects a value made only of digits: "12345" fails, "1234a"
        // passes.
        userNameRegexpValidator.setPattern("(?!^\\d+$)^.+$");
        usernameLayoutValidator.addValidator(userNameRegexpValidator);
        // The password string is captured when this validator is built. loadData therefore has to
        // run after onCreateView has read the arguments; otherwise the comparison is made against
        // the empty default.
        usernameLayoutValidator.addValidator(new NotEqualValidator(context, password, R.string.validator_username_different_from_pass));
        usernameLayoutValidator.addValidator(new SimplePasswordValidator(context, R.string.validator_simple_user));

        // The group holds only this one layout validator, so validateAll in onClick reflects the
        // username rules alone.
        validatorGroup.addValidator(usernameLayoutValidator);

        String title = getString(R.string.title_signup);
        setTitleHtml(title);
    }

    @Override
    protected final void setupViews() {
        AnalyticsTracker.trackScreen(getActivity(), "duplicate_username");
    }

    @Override
    public final void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_register) {
            // kiểm tra xem người dùng có spam hay không
            long currentMillis = SystemClock.elapsedRealtime();
            // Clicks within 1000 ms of the last accepted one are dropped. For example, after a
            // click accepted at 5000 ms, a click at 5600 ms returns here and one at 6100 ms goes
            // through. startTime is shared with the guest login button, so an accepted click on
            // either one blocks both.
            if (currentMillis - startTime < 1000) {
                return;
            }
            startTime = SystemClock.elapsedRealtime();

            // Check lai cac truong thong tin validate,
            if (validatorGroup.validateAll()) {
                // The progress is dismissed on the offline branches below or by the response
                // listener when the answer arrives.
                showProgress("", true);
                // The typed text replaces the username from the arguments, so
                // showRegisterSuccessFragment passes on the name actually registered.
                username = usernameInput.getText().toString();

                if (!isGuest) {
                    // tai khoan thuong thi goi api dang ki
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        // Only this path trims the username; the stored field and the guest path
                        // keep any surrounding spaces.
                        apiClient.register(tag, username.trim(), password,
                                new RegisterResponseListener(DuplicateUsernameFragment.this),
                                createErrorListener("api_register_account",
                                        context.getString(R.string.maintain_error_message)));
                    } else {
                        dismissProgress();
                        Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        // For a guest session the new name and password go through updateProfile,
                        // using the access token stored in preferences, and the answer goes to
                        // GuestRegisterResponseListener.
                        apiClient.updateProfile(tag, preferences.getAccessToken(), username, password, "",
                                new GuestRegisterResponseListener(this),
                                createErrorListener("api_register_guest_login",
                                        context.getString(R.string.maintain_error_message)));
                    } else {
                        dismissProgress();
                        Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (viewId == R.id.btn_guest_login) {
            // kiểm tra xem người dùng có spam hay không
            long currentTimeForGuestLogin = SystemClock.elapsedRealtime();
            if (currentTimeForGuestLogin - startTime < 1000) {
                return;
            }
            startTime = SystemClock.elapsedRealtime();
            showProgress("", true);
            if (AppUtils.isNetworkAvailable(getActivity())) {
                // fastLogin takes no input. A successful answer finishes the activity from
                // GuestLoginResponseListener, and transport failures go to
                // GuestLoginErrorListener.
                apiClient.fastLogin(tag, new GuestLoginResponseListener(this), new GuestLoginErrorListener(this));
            } else {
                dismissProgress();
                Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == R.id.btn_close) {
            // Close returns RESULT_OK to the caller and finishes the host activity instead of
            // popping this fragment.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Called by the register response listeners after the session has been saved. It passes the
     * registered username, the password and the session to RegisterSuccessFragment, and keeps this
     * screen on the back stack so Back returns here.
     */
    final void showRegisterSuccessFragment(SplaySession user) {
        Fragment fragment = new RegisterSuccessFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putString("com.valraren.gamesdk.user_name", username);
        args.putString("com.valraren.gamesdk.user_pw", password);
        args.putParcelable("com.valraren.gamesdk.user", user);
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }
}
