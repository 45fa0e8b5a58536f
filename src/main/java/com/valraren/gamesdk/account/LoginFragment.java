/*
 * Shows the SDK's login screen and signs a player in by username and password, guest login, Google
 * Sign-In or Facebook Login. Each route ends in an apiClient call whose JSON reply is read by the
 * same rules. Status true with error_code 0 saves a SplaySession in preferences, logs analytics,
 * broadcasts com.splay.login.success locally and finishes the host Activity. Code -48 clears the
 * session and shows the locked-account dialog, -49 opens ConfirmMobileFragment, and any other
 * reply shows the server message. onCreateView only adjusts the social buttons if setupViews has
 * filled loginTypes first, and password login needs loadData to have built formValidator.
 */
package com.valraren.gamesdk.account;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.core.ClientConfig;
import com.valraren.gamesdk.validation.TextInputLayoutValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyValidator;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Acts as the View.OnClickListener for the login, guest, Google, forgot-password and close views.
 * It relies on inherited fields (rootView, context, apiClient, preferences, tag, startTime) for
 * the views, the network client, the stored session and click timing.
 */
public final class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Its text is copied into the ConfirmMobileFragment arguments on the -49 branch of every login
     * route, Google and Facebook included.
     */
    TextInputEditText usernameInput;

    /**
     * Read untrimmed for password login, and also forwarded in the -49 arguments under the user_pw
     * key.
     */
    TextInputEditText passwordInput;

    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;

    private Button loginButton;
    private Button guestLoginButton;
    private ImageButton closeButton;
    private TextView forgotPasswordText;

    /**
     * Group around the social login area; this code only ever sets it VISIBLE, when Google or
     * Facebook is enabled, so otherwise it keeps the layout's visibility.
     */
    private Group loginGroup;

    private Button googleLoginButton;
    private LoginButton facebookLoginButton;

    /**
     * Login method codes from config.sdk, filled by setupViews. It stays null if that has not run
     * or reading the config failed, and then onCreateView leaves the guest, Google and Facebook
     * buttons as the layout defines them.
     */
    private ArrayList<String> loginTypes;

    /**
     * Built in loadData with a non-empty rule on each field; onClick calls validateAll on it
     * before any password login, so loadData has to have run before the first login click.
     */
    private ValidatorGroup formValidator;

    /**
     * Created in onCreateView and registered with the Facebook button; Facebook Login only reaches
     * its callback when onActivityResult forwards results into this manager.
     */
    private CallbackManager callbackManager;

    /**
     * Supplies the sign-in Intent that onClick launches with request code 9001; the result is read
     * back in onActivityResult.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Inflates the layout, finds every view, then shapes the screen from loginTypes and wires
     * listeners. The login, forgot-password, close and guest views always get this fragment as
     * listener; the Google button gets it only when LOGIN_GG is listed. The close button is looked
     * up in the host Activity's views, not in rootView. The method also sets up the language
     * spinner and the Facebook button with its full callback chain before returning rootView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        usernameInput = rootView.findViewById(R.id.edt_username);

        passwordInput = rootView.findViewById(R.id.edt_password);

        loginButton = rootView.findViewById(R.id.btn_login);

        guestLoginButton = rootView.findViewById(R.id.btn_guest_login);

        googleLoginButton = rootView.findViewById(R.id.btn_gg);
        facebookLoginButton = rootView.findViewById(R.id.btn_fb);

        usernameLayout = rootView.findViewById(R.id.username_float_label);
        passwordLayout = rootView.findViewById(R.id.password_float_label);

        loginGroup = rootView.findViewById(R.id.group);

        closeButton = getActivity().findViewById(R.id.btn_close);

        // Adds the email scope to the default sign-in so loginWithGoogle can send the account's
        // email along with its id and display name.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        // The guest button gets this listener even when loginTypes is null or lacks LOGIN_FAST; in
        // the second case the button is hidden just below.
        guestLoginButton.setOnClickListener(LoginFragment.this);

        forgotPasswordText = rootView.findViewById(R.id.txt_forgot_pass);

        // Each of LOGIN_FAST, LOGIN_GG and LOGIN_FB is checked on its own, so any combination can
        // show. Example: loginTypes [LOGIN_FB] hides guest and Google, shows Facebook and makes
        // loginGroup visible.
        if (loginTypes != null) {

            if (loginTypes.contains("LOGIN_FAST")) {
                guestLoginButton.setVisibility(View.VISIBLE);
                guestLoginButton.setOnClickListener(this);
            } else {
                guestLoginButton.setVisibility(View.GONE);
            }

            if (loginTypes.contains("LOGIN_GG")) {
                googleLoginButton.setVisibility(View.VISIBLE);
                // Only here does the Google button get a click listener. The Facebook button needs
                // none, because LoginButton starts its own login flow and reports through
                // callbackManager.
                googleLoginButton.setOnClickListener(this);
                loginGroup.setVisibility(View.VISIBLE);
            } else {
                googleLoginButton.setVisibility(View.GONE);
            }

            if (loginTypes.contains("LOGIN_FB")) {
                facebookLoginButton.setVisibility(View.VISIBLE);
                loginGroup.setVisibility(View.VISIBLE);
            } else {
                facebookLoginButton.setVisibility(View.GONE);
            }
        }

        loginButton.setOnClickListener(LoginFragment.this);

        forgotPasswordText.setOnClickListener(LoginFragment.this);

        closeButton.setOnClickListener(LoginFragment.this);

        // The spinner is optional in the layout. When the id is absent, findViewById returns null
        // and the language switch is skipped, although the adapter is still built.
        Spinner languageSpinner = rootView.findViewById(R.id.language_spinner);
        // Entries come from R.array.language_array, drawn with a custom item layout and the
        // platform's standard dropdown row.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.language_array, R.layout.spinner_item_language);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (languageSpinner != null) {

            languageSpinner.setAdapter(adapter);

            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The first call comes from the initial selection, not from the user
                    if (selectionCount > 0) {

                        // Only the entry whose label equals Tiếng Việt maps to vi; every other
                        // entry restarts in en. loginTypes is passed along to restartWithLanguage
                        // as well.
                        if (TextUtils.equals(languageSpinner.getSelectedItem().toString(), "Tiếng Việt")) {
                            restartWithLanguage("vi", loginTypes);
                        } else {
                            restartWithLanguage("en", loginTypes);
                        }
                    }

                    // The count goes up after the check, so the first callback sees 0 and only
                    // arms the listener. Example: the initial callback raises the count to 1, and
                    // the user's first pick then sees 1 and restarts.
                    selectionCount += 1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        callbackManager = CallbackManager.Factory.create();

        // The email permission is what lets the Graph request below return an email field; without
        // it optString("email") yields an empty string.
        facebookLoginButton.setReadPermissions(Arrays.asList("email", "public_profile"));

        // Binding the button to this fragment sends the Facebook login result to this fragment's
        // onActivityResult, which is where callbackManager is fed.
        facebookLoginButton.setFragment(LoginFragment.this);

        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                    // A successful Facebook login only yields an access token. The game server is
                    // contacted from the Graph request's completion callback, after the user's
                    // profile fields have been fetched with that token.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                        try {

                                            // The network is checked only after the Graph reply is
                                            // back, just before the server call; offline, a toast
                                            // is shown and no login request is made.
                                            if (AppUtils.isNetworkAvailable(getActivity())) {

                                                // Sends the Facebook id, email, name, gender and
                                                // token_for_business from the Graph reply; optString
                                                // gives an empty string for any field the reply
                                                // lacks.
                                                apiClient.loginWithFacebook(
                                                    tag,
                                                    object.optString("id"),
                                                    object.optString("email"),
                                                    object.optString("name"),
                                                    object.optString("name"),
                                                    object.optString("gender"),
                                                    object.optString("token_for_business"),
                                                    new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                            // Dismissed before parsing, so none of the branches
                                                            // below, including the exception handler, has to
                                                            // deal with the progress indicator.
                                                            dismissProgress();

                                                            try {
                                                                // optBoolean and optInt fall back to false and 0 for
                                                                // missing keys. Example: {"status":false} gives
                                                                // errorCode 0, matches neither -48 nor -49 and shows
                                                                // its empty message; a reply without first_login
                                                                // counts as a returning login.
                                                                boolean success = response.optBoolean("status");
                                                                int errorCode = response.optInt("error_code");
                                                                int isFirstLogin = response.optInt("first_login");

                                                                if (success && errorCode == 0) {

                                                                    AnalyticsTracker.trackEvent("api_facebook_login", "success", "success");

                                                                    // If fromJson returns null, success is still
                                                                    // tracked, but nothing is saved or broadcast and the
                                                                    // Activity stays open.
                                                                    SplaySession splaySession = SplaySession.fromJson(response);

                                                                    if (splaySession != null) {


                                                                        preferences.saveSession(splaySession);

                                                                        // first_login 0 logs a plain login. Any other value
                                                                        // is passed to trackRegistration and also sets the
                                                                        // analytics user id.
                                                                        if (isFirstLogin == 0) {
                                                                            AnalyticsTracker.trackLogin("facebook");
                                                                        } else {
                                                                            AnalyticsTracker.trackRegistration("facebook", isFirstLogin);
                                                                            AnalyticsTracker.setUser("facebook", splaySession.userId);
                                                                        }

                                                                        // Receivers get the session as a Parcelable under
                                                                        // com.valraren.gamesdk.user. Unlike the Google route
                                                                        // and accountType 0, the email is not blanked here.
                                                                        Intent loginIntent = new Intent("com.splay.login.success");
                                                                        Bundle userBundle = new Bundle();
                                                                        userBundle.putParcelable("com.valraren.gamesdk.user", splaySession);
                                                                        loginIntent.putExtras(userBundle);
                                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);

                                                                        // Stored after the broadcast and before the Activity
                                                                        // is finished, on every successful route that
                                                                        // broadcasts.
                                                                        AppUtils.saveLastUserName(context, splaySession.userName);

                                                                        // getActivity returns null once the fragment is
                                                                        // detached, so isAdded keeps a late reply from
                                                                        // touching a missing Activity. The other routes
                                                                        // check that the Activity is not already finishing
                                                                        // instead.
                                                                        if (LoginFragment.this.isAdded()) {
                                                                            getActivity().setResult(Activity.RESULT_OK);
                                                                            ((Activity)context).finish();
                                                                        }
                                                                    }

                                                                } else if (errorCode == -48) {
                                                                    AnalyticsTracker.trackEvent("api_facebook_login", "error", "-48");

                                                                    // Cleared before the dialog appears, so a -48 reply
                                                                    // leaves no stored login even if the dialog is
                                                                    // closed without pressing a button.
                                                                    preferences.clearSession();

                                                                    DialogHelper.showLockedAccountDialog(
                                                                            context,
                                                                            response.optString("message"),
                                                                            new DialogHelper.DialogButtonListener() {
                                                                                @Override
                                                                                public void onDialogButton(View view) {
                                                                                    // Branches on the clicked view's id: btn_cancel logs
                                                                                    // the click and clears the session again, btn_call
                                                                                    // logs it and opens the dialer, and any other id
                                                                                    // does nothing.
                                                                                    int i = view.getId();
                                                                                    if (i == R.id.btn_cancel) {

                                                                                        AnalyticsTracker.trackEvent(
                                                                                                "locked_account_dialog",
                                                                                                "click",
                                                                                                "cancel"
                                                                                        );

                                                                                        preferences.clearSession();
                                                                                        return;
                                                                                    }

                                                                                    if (i == R.id.btn_call) {

                                                                                        AnalyticsTracker.trackEvent(
                                                                                            "locked_account_dialog",
                                                                                            "click",
                                                                                            "call_cskh"
                                                                                        );

                                                                                        PackageManager packageManager = context.getPackageManager();

                                                                                        // ACTION_DIAL only prefills a number in a dialer app
                                                                                        // and needs no call permission. resolveActivity
                                                                                        // returns null when no app can take it, and then a
                                                                                        // toast is shown, because startActivity would throw
                                                                                        // ActivityNotFoundException.
                                                                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                                                                        intent.setData(Uri.parse("tel:0123456789"));

                                                                                        if (intent.resolveActivity(packageManager) != null) {
                                                                                            context.startActivity(intent);
                                                                                        } else {
                                                                                            Toast.makeText(context, context.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show();
                                                                                        }

                                                                                    }
                                                                                }
                                                                            }
                                                                    );

                                                                } else if (errorCode == -49) {

                                                                    AnalyticsTracker.trackEvent("api_facebook_login", "error", "error: -49");

                                                                    // Code -49 hands over to ConfirmMobileFragment. The
                                                                    // username and password come from the form fields,
                                                                    // not from the Facebook reply.
                                                                    Fragment confirmMobileFragment = new ConfirmMobileFragment();

                                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putString("com.valraren.gamesdk.user_name", usernameInput.getText().toString());
                                                                    bundle.putString("com.valraren.gamesdk.user_pw", passwordInput.getText().toString());
                                                                    confirmMobileFragment.setArguments(bundle);
                                                                    transaction.replace(R.id.container, confirmMobileFragment);
                                                                    // Adding the swap to the back stack lets Back return
                                                                    // to this login form instead of leaving the
                                                                    // Activity.
                                                                    transaction.addToBackStack(null);
                                                                    transaction.commit();

                                                                } else {
                                                                    // On this route other errors show the server message
                                                                    // as a toast; the Google and account routes show it
                                                                    // in a dialog instead.
                                                                    String message = response.optString("message");
                                                                    AnalyticsTracker.trackEvent("api_facebook_login", "error", AppUtils.toEventLabel(message));
                                                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                                }

                                                            } catch (Exception e) {
                                                                // Exceptions without a message are only printed, not
                                                                // tracked.
                                                                if (!TextUtils.isEmpty(e.getMessage())) {
                                                                    AnalyticsTracker.trackEvent("api_facebook_login", "error", AppUtils.toEventLabel(e.getMessage()));
                                                                }
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            // Volley failures, such as no reply, a timeout or an
                                                            // error status, are tracked as connection_error. The
                                                            // label is the cause's message when a cause exists
                                                            // and the error has a message, otherwise a fixed
                                                            // label. The generic maintain_error_message toast is
                                                            // shown either way.
                                                            dismissProgress();
                                                            if (error.getCause() != null && !TextUtils.isEmpty(error.getMessage())) {
                                                                AnalyticsTracker.trackEvent(
                                                                    "api_facebook_login",
                                                                    "connection_error",
                                                                    AppUtils.toEventLabel(error.getCause().getMessage())
                                                                );
                                                            } else {
                                                                AnalyticsTracker.trackEvent("api_facebook_login", "connection_error", "connection_error");
                                                            }
                                                            String error_message = context.getString(R.string.maintain_error_message);
                                                            Toast.makeText(
                                                                context,
                                                                error_message,
                                                                Toast.LENGTH_SHORT
                                                            ).show();
                                                        }
                                            });
                                            } else {
                                                Toast.makeText(
                                                        context,
                                                        getString(R.string.network_error_message),
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                            }

                                        } catch (Exception e) {
                                            // Catches anything thrown while checking the network
                                            // or starting the server call; it is only printed.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();

                        // Limits the me request to exactly the keys read in onCompleted; without a
                        // fields parameter the Graph API returns only a small default set.
                        parameters.putString("fields", "id,email,gender,name,token_for_business");
                        request.setParameters(parameters);
                        // Runs asynchronously; onCompleted above is called once the Graph reply
                        // arrives.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });

        return rootView;
    }

    /**
     * Restyles the Facebook button once the Activity exists: the icon is scaled to 1.45 times its
     * intrinsic size, and padding comes from dimension resources. setBounds is required because
     * setCompoundDrawables, unlike the WithIntrinsicBounds variant, uses the bounds already set on
     * the drawable. Example: a 24×24 icon gets 34×34 bounds, since (int)(24 × 1.45f) truncates
     * 34.8.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Drawable facebookDrawable = context.getResources().getDrawable(R.drawable.com_facebook_button_icon);
        facebookDrawable.setBounds(0, 0, (int) (facebookDrawable.getIntrinsicWidth() * 1.45f), (int) (facebookDrawable.getIntrinsicHeight() * 1.45f));
        facebookLoginButton.setCompoundDrawables(facebookDrawable, null, null, null);
        facebookLoginButton.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        facebookLoginButton.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                context.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                context.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                context.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
        );

    }

    /**
     * Sends the Google account's id, email and display name to createGoogleInfo and reads the
     * reply by the shared status and error_code rules. A null account, which onActivityResult
     * passes when sign-in failed, makes no request. The network was already checked by
     * onActivityResult. Request failures go to the listener built by createErrorListener under
     * api_google_login.
     */
    private void loginWithGoogle(@Nullable GoogleSignInAccount signInAccount) {
        if (signInAccount != null) {
            apiClient.createGoogleInfo(tag,
                signInAccount.getId(),
                signInAccount.getEmail(),
                signInAccount.getDisplayName(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgress();

                        try {
                            boolean success = response.optBoolean("status");
                            int errorCode = response.optInt("error_code");
                            int isFirstLogin = response.optInt("first_login");

                            // Logs out of Facebook before acting on the reply, so no Facebook
                            // token stays active once another route has signed in.
                            LoginManager.getInstance().logOut();

                            if (success && errorCode == 0) {

                                AnalyticsTracker.trackEvent("api_google_login", "success", "success");

                                SplaySession splaySession = SplaySession.fromJson(response);

                                if (splaySession != null) {


                                    preferences.saveSession(splaySession);

                                    if (isFirstLogin == 0) {
                                        AnalyticsTracker.trackLogin("google");
                                    } else {
                                        AnalyticsTracker.trackRegistration("google", isFirstLogin);
                                        AnalyticsTracker.setUser("google", splaySession.userId);
                                    }

                                    Intent loginIntent = new Intent("com.splay.login.success");
                                    Bundle userBundle = new Bundle();
                                    // Email is emptied after saveSession and before the session
                                    // goes into the bundle, so com.splay.login.success receivers
                                    // get it without an email.
                                    splaySession.email = "";
                                    userBundle.putParcelable("com.valraren.gamesdk.user", splaySession);
                                    loginIntent.putExtras(userBundle);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);

                                    AppUtils.saveLastUserName(context, splaySession.userName);

                                    // Checking isFinishing keeps a late reply from setting a
                                    // result on, or finishing, an Activity that is already
                                    // closing.
                                    if (context != null && !((Activity)context).isFinishing()) {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        ((Activity)context).finish();
                                    }
                                }

                            } else if (errorCode == -48) {
                                // Same -48 handling as the Facebook route: track, clear the
                                // session, then show the locked-account dialog with the server
                                // message and the same two buttons.
                                AnalyticsTracker.trackEvent("api_google_login", "error", "error: -48");

                                preferences.clearSession();

                                DialogHelper.showLockedAccountDialog(
                                    context,
                                    response.optString("message"),
                                    new DialogHelper.DialogButtonListener() {
                                        @Override
                                        public void onDialogButton(View view) {
                                            int i = view.getId();
                                            if (i == R.id.btn_cancel) {

                                                AnalyticsTracker.trackEvent(
                                                    "locked_account_dialog",
                                                    "click",
                                                    "cancel"
                                                );

                                                preferences.clearSession();
                                                return;
                                            }

                                            if (i == R.id.btn_call) {

                                                AnalyticsTracker.trackEvent(
                                                    "locked_account_dialog",
                                                    "click",
                                                    "call_cskh"
                                                );

                                                PackageManager packageManager = context.getPackageManager();

                                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                                intent.setData(Uri.parse("tel:0123456789"));

                                                if (intent.resolveActivity(packageManager) != null) {
                                                    context.startActivity(intent);
                                                } else {
                                                    Toast.makeText(context, context.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        }
                                    }
                                );

                            } else if (errorCode == -49) {
                                AnalyticsTracker.trackEvent("api_google_login", "error", "error: -49");

                                // As on the other routes, the username and password handed to
                                // ConfirmMobileFragment come from the form fields, not from the
                                // Google account.
                                Fragment confirmMobileFragment = new ConfirmMobileFragment();

                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putString("com.valraren.gamesdk.user_name", usernameInput.getText().toString());
                                bundle.putString("com.valraren.gamesdk.user_pw", passwordInput.getText().toString());
                                confirmMobileFragment.setArguments(bundle);
                                transaction.replace(R.id.container, confirmMobileFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();

                            } else {
                                String message = response.optString("message");
                                AnalyticsTracker.trackEvent("api_google_login", "error", AppUtils.toEventLabel(message));

                                // Other server errors appear in a dialog titled title_login_err,
                                // whose single button only dismisses it.
                                DialogHelper.showMessage(
                                    context,
                                    context.getResources().getString(R.string.title_login_err),
                                    message,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }

                                );
                            }

                        } catch (Exception e) {
                            // Parsing exceptions are tracked when they carry a message; the user
                            // sees nothing, and the trace is not printed here.
                            if (!TextUtils.isEmpty(e.getMessage())) {
                                AnalyticsTracker.trackEvent("api_google_login", "error", AppUtils.toEventLabel(e.getMessage()));
                            }
                        }
                    }
                }, createErrorListener(
                    "api_google_login",
                    getString(R.string.maintain_error_message)
                )
            );

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Receives both the Facebook Login result and the Google sign-in result, which comes back
     * under 9001, the code onClick passes to startActivityForResult. Both are handled only while
     * the network is available; otherwise only a toast is shown and the result is not processed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (AppUtils.isNetworkAvailable(getActivity())) {

            // Forwarded for every request code; callbackManager acts only on the codes its
            // Facebook flow uses, so this does not interfere with the 9001 branch.
            callbackManager.onActivityResult(requestCode, resultCode, data);

            // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
            if (requestCode == 9001) {

                if (resultCode == Activity.RESULT_OK) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                    try {
                        // getResult throws ApiException when the Intent carries a failed sign-in;
                        // that case reaches loginWithGoogle as null, which sends no request.
                        GoogleSignInAccount account = task.getResult(ApiException.class);

                        loginWithGoogle(account);

                    } catch (ApiException e) {


                        loginWithGoogle(null);
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // RESULT_CANCELED, as when the user backs out of the account picker, shows
                    // user_canceled; any other result code shows unknown_error.
                    Toast.makeText(context, getString(R.string.user_canceled), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                }

            }

        } else {
            Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Dispatches by view id after a one-second debounce on startTime: password login, guest login,
     * Google sign-in, forgot password, or close. Example: clicks at 5000 ms, 5600 ms and 6000 ms
     * of elapsed time run, are skipped, and run, because 600 < 1000 but 1000 ≥ 1000.
     */
    @Override
    public void onClick(View v) {

        // Ignore clicks that come within a second of the previous one
        if (SystemClock.elapsedRealtime() - startTime >= 1000L) {
            // startTime moves only when a click is accepted, so each click is measured from the
            // last accepted one, and skipped taps do not extend the wait.
            startTime = SystemClock.elapsedRealtime();

            int i = v.getId();

            if (i == R.id.btn_login) {

                // When validation fails, no request is made and no progress is shown; the method
                // simply ends.
                if (formValidator.validateAll()) {

                    // Shown before the network check and dismissed again on the offline branch;
                    // when online, createLoginListener dismisses it once a reply arrives.
                    showProgress("", true);

                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        // The username is trimmed, but the password is sent exactly as typed, so
                        // leading or trailing spaces count as part of it.
                        apiClient.login(
                            tag,
                            usernameInput.getText().toString().trim(),
                            passwordInput.getText().toString(),
                            createLoginListener("splay_account"),
                            createErrorListener("api_splay_login", getString(R.string.maintain_error_message))
                        );
                    } else {
                        dismissProgress();
                        Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

            } else if (i == R.id.btn_guest_login) {

                showProgress("", true);

                if (AppUtils.isNetworkAvailable(getActivity())) {

                    // fastLogin sends no user input; its reply goes through the same listener as
                    // password login, tracked as guest_account.
                    apiClient.fastLogin(
                        tag,
                        createLoginListener("guest_account"),
                        createErrorListener("api_guest_login", getString(R.string.maintain_error_message))
                    );

                } else {
                    dismissProgress();
                    Toast.makeText(context, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();

                }

                return;

            } else if (i == R.id.btn_gg) {

                if (AppUtils.isNetworkAvailable(getActivity())) {

                    // No progress is shown for Google sign-in; 9001 has to match the request code
                    // checked in onActivityResult.
                    startActivityForResult(googleSignInClient.getSignInIntent(), 9001);

                } else {
                    Toast.makeText(getActivity(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                }

                return;

            } else if (i == R.id.txt_forgot_pass) {

                Fragment fragment = new ForgotPasswordFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replacing R.id.container and adding the step to the back stack lets Back return
                // to this login form.
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

                return;

            } else if (i == R.id.btn_close) {
                // finish only schedules the Activity's end, so the cancel broadcast after it is
                // still sent.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                Intent cancelIntent = new Intent("com.splay.login.cancel");
                LocalBroadcastManager.getInstance(context).sendBroadcast(cancelIntent);
            }

        }

    }

    /**
     * Builds the reply handler shared by password and guest login. loginType labels the analytics
     * login and registration events, and an empty one skips them. A successful session is then
     * split on accountType: 0 broadcasts with the email blanked, 1 broadcasts with it kept, and
     * any other value leaves the session saved and tracked without a broadcast or finish. Error
     * codes follow the same -48, -49 and message rules as the social routes, tracked under
     * api_splay_login for both callers.
     */
    private Response.Listener<JSONObject> createLoginListener(final String loginType) {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgress();

                try {

                    boolean success = response.optBoolean("status");
                    int errorCode = response.optInt("error_code");
                    int isFirstLogin = response.optInt("first_login");

                    // As in loginWithGoogle, any Facebook session is logged out before the reply
                    // is acted on.
                    LoginManager.getInstance().logOut();

                    if (success && errorCode == 0) {

                        AnalyticsTracker.trackEvent("api_splay_login", "success", "success");

                        SplaySession splaySession = SplaySession.fromJson(response);

                        if (splaySession != null) {

                            preferences.saveSession(splaySession);

                            if (! TextUtils.isEmpty(loginType)) {
                                if (isFirstLogin == 0) {
                                    AnalyticsTracker.trackLogin(loginType);
                                } else {
                                    AnalyticsTracker.trackRegistration(loginType, isFirstLogin);
                                    AnalyticsTracker.setUser(loginType, splaySession.userId);
                                }
                            }

                            // Example: accountType 2 fails both this check and the one below, so
                            // the session stays saved and tracked, but nothing is broadcast and
                            // the screen stays open.
                            if (splaySession.accountType == 0) {

                                Intent loginIntent = new Intent("com.splay.login.success");
                                Bundle userBundle = new Bundle();
                                splaySession.email = "";
                                userBundle.putParcelable("com.valraren.gamesdk.user", splaySession);
                                loginIntent.putExtras(userBundle);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);

                                AppUtils.saveLastUserName(context, splaySession.userName);

                                if (context != null && !((Activity)context).isFinishing()) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    ((Activity)context).finish();
                                }

                            } else {

                                if (splaySession.accountType == 1) {

                                    Intent loginIntent = new Intent("com.splay.login.success");
                                    Bundle userBundle = new Bundle();
                                    userBundle.putParcelable("com.valraren.gamesdk.user", splaySession);
                                    loginIntent.putExtras(userBundle);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);

                                    AppUtils.saveLastUserName(context, splaySession.userName);

                                    if (context != null && !((Activity)context).isFinishing()) {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        ((Activity)context).finish();
                                    }

                                }

                            }

                        }

                    } else if (errorCode == -48) {

                        // The session is cleared before the dialog opens; the dialog's cancel
                        // button clears it once more.
                        preferences.clearSession();

                        AnalyticsTracker.trackEvent("api_splay_login", "error", "error: -48");

                        DialogHelper.showLockedAccountDialog(
                                context,
                                response.optString("message"),
                                new DialogHelper.DialogButtonListener() {
                                    @Override
                                    public void onDialogButton(View view) {
                                        int i = view.getId();
                                        if (i == R.id.btn_cancel) {

                                            AnalyticsTracker.trackEvent(
                                                "locked_account_dialog",
                                                "click",
                                                "cancel"
                                            );

                                            preferences.clearSession();

                                            return;
                                        }

                                        if (i == R.id.btn_call) {

                                            AnalyticsTracker.trackEvent(
                                                "locked_account_dialog",
                                                "click",
                                                "call_cskh"
                                            );

                                            PackageManager packageManager = context.getPackageManager();

                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse("tel:0123456789"));

                                            if (intent.resolveActivity(packageManager) != null) {
                                                context.startActivity(intent);
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    }
                                }
                        );

                    } else if (errorCode == -49) {

                        AnalyticsTracker.trackEvent("api_splay_login", "error", "error: -49");

                        Fragment confirmMobileFragment = new ConfirmMobileFragment();

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        Bundle bundle = new Bundle();
                        bundle.putString("com.valraren.gamesdk.user_name", usernameInput.getText().toString());
                        bundle.putString("com.valraren.gamesdk.user_pw", passwordInput.getText().toString());
                        confirmMobileFragment.setArguments(bundle);
                        transaction.replace(R.id.container, confirmMobileFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();

                    } else {
                        String message = response.optString("message");
                        AnalyticsTracker.trackEvent("api_splay_login", "error", AppUtils.toEventLabel(message));

                        // The dialog's only action dismisses it, leaving the form as typed so the
                        // user can correct it and try again.
                        DialogHelper.showMessage(
                                context,
                                context.getResources().getString(R.string.title_login_err),
                                message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }

                } catch (Exception e) {
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        AnalyticsTracker.trackEvent("api_splay_login", "error", AppUtils.toEventLabel(e.getMessage()));
                    }
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Builds the validator group that onClick uses for password login, with each field checked by
     * an EmptyValidator tied to its TextInputLayout, and records a view of the login screen. It
     * relies on usernameLayout and passwordLayout already being set by onCreateView.
     */
    @Override
    protected void loadData() {

        formValidator = new ValidatorGroup();

        TextInputLayoutValidator usernameValidator = new TextInputLayoutValidator(usernameLayout);
        usernameValidator.addValidator(new EmptyValidator(context));

        TextInputLayoutValidator passwordValidator = new TextInputLayoutValidator(passwordLayout);
        passwordValidator.addValidator(new EmptyValidator(context));

        formValidator.addValidator(usernameValidator);
        formValidator.addValidator(passwordValidator);

        AnalyticsTracker.trackScreen(getActivity(), "login");
    }

    /**
     * Read and incremented by the spinner listener in onCreateView. It starts at 0 for each new
     * fragment instance, so a restarted screen again skips its own first callback.
     */
    int selectionCount = 0;

    /**
     * Reads config.sdk through AppUtils.readFile, parses it into a ClientConfig and keeps its
     * loginMethods as loginTypes. Any failure while reading, parsing JSON or casting is printed
     * and leaves loginTypes unchanged, so onCreateView then keeps the layout's button visibility.
     */
    @Override
    protected void setupViews() {
        try {
            String jsonString = AppUtils.readFile("config.sdk", context);
            ClientConfig config = ClientConfig.parseConfiguration(new JSONObject(jsonString));
            loginTypes = (ArrayList) config.loginMethods;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
