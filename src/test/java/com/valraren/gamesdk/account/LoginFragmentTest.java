/*
 * Drives the login screen, opened by the game's showLoginForm, against the test server. It covers
 * username and password login, its error dialogs, empty fields, guest login, Google and Facebook
 * sign-in answered as their screens would, and the language spinner. openLoginScreen sets the
 * authen field that most helpers and assertions read, so each test calls it first. Success is read
 * from the LOGIN_SUCCESS broadcast the base class records, and the session's user id and account
 * type are compared with the server's accounts.
 */
package com.valraren.gamesdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.GraphApi;
import com.valraren.splay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class LoginFragmentTest extends SdkTestCase {

    private AuthenActivity authen;

    /** The game opens the login form; no session on the device, so the login screen opens. */
    private View openLoginScreen() {
        initSdk().showLoginForm();
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        authen = startNext(game, AuthenActivity.class);
        return loginView(authen);
    }

    private static View loginView(AuthenActivity activity) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The login tab is found by its fragment tag in the tab fragment's child manager.
        return tabs.getChildFragmentManager().findFragmentByTag("LoginFragment").getView();
    }

    private void login(View root, String username, String password) {
        type(root, R.id.edt_username, username);
        type(root, R.id.edt_password, password);
        // click waits a second first, so back-to-back logins in one test are not dropped as double
        // taps.
        click(root, R.id.btn_login);
    }

    private SplaySession loggedIn() {
        Intent success = waitForBroadcast(SplayAction.LOGIN_SUCCESS_ACTION);
        return success.getParcelableExtra("com.valraren.gamesdk.user");
    }

    // the next dialog the screen shows after the progress one
    private Dialog nextDialog(Dialog before) {
        // Skips the progress dialog and the dialog passed in, which stays the latest one until the
        // next one shows; pass null for the first.
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginWithUsernameAndPasswordAnswersTheSession() {
        String userId = server.addAccount("alice", "secret1", "", "alice@example.com");
        login(openLoginScreen(), "alice", "secret1");

        SplaySession session = loggedIn();
        assertEquals(userId, session.userId);
        assertEquals("alice", session.userName);
        // Type 0 is a normal account, against 1 for a guest.
        assertEquals(0, session.accountType);
        assertTrue(authen.isFinishing());
    }

    @Test
    public void loginErrorsShowTheirDialogsOrTheMobileConfirmScreen() {
        server.addAccount("bob", "secret1", "", "");
        // bob is locked on the server, but a wrong password is answered first with the login error
        // dialog; only the right password reaches the locked-account dialog.
        server.lock("bob");
        View root = openLoginScreen();

        login(root, "bob", "wrong");
        AlertDialog wrong = (AlertDialog) nextDialog(null);
        assertEquals("Wrong username or password", shadowOf(wrong).getMessage().toString());
        assertEquals(authen.getString(R.string.title_login_err), shadowOf(wrong).getTitle().toString());
        wrong.dismiss();

        login(root, "bob", "secret1");
        Dialog locked = nextDialog(wrong);
        assertEquals("This account is locked", ((TextView) locked.findViewById(R.id.message)).getText().toString());
        assertNotNull(locked.findViewById(R.id.btn_call));
        // The locked dialog is DialogHelper's custom layout, with the server's message in its
        // message view; cancel closes it before the next login.
        locked.findViewById(R.id.btn_cancel).performClick();

        JSONObject[] registered = new JSONObject[1];
        // The mobile account is made directly through GraphApi. Logging in with it ends on
        // ConfirmMobileFragment, which gets the typed number and password as arguments, and no
        // success broadcast is sent.
        GraphApi.getInstance().registerMobile("t", "0912345678", "secret2", r -> registered[0] = r, e -> { });
        waitFor(() -> registered[0] != null);
        login(root, "0912345678", "secret2");
        waitFor(() -> authen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConfirmMobileFragment);
        Fragment confirm = authen.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("0912345678", confirm.getArguments().getString("com.valraren.gamesdk.user_name"));
        assertEquals("secret2", confirm.getArguments().getString("com.valraren.gamesdk.user_pw"));
        assertNull(lastBroadcast(SplayAction.LOGIN_SUCCESS_ACTION));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        View root = openLoginScreen();
        login(root, "", "");

        String empty = authen.getString(R.string.validator_empty);
        assertEquals(empty, ((TextInputLayout) root.findViewById(R.id.username_float_label)).getError().toString());
        assertEquals(empty, ((TextInputLayout) root.findViewById(R.id.password_float_label)).getError().toString());
        // A progress dialog comes with each request, so no dialog at all shows that validation
        // stopped the login on the device.
        assertNull(ShadowDialog.getLatestDialog()); // no progress: no request was sent
    }

    @Test
    public void guestLoginMakesOneGuestAccountPerDevice() {
        click(openLoginScreen(), R.id.btn_guest_login);
        SplaySession guest = loggedIn();
        assertEquals(1, guest.accountType);
        assertEquals(1, server.account(guest.userName).optInt("account_type"));

        // Without the clear, loggedIn would return the first guest's broadcast at once.
        received.clear();
        // A second screen on the same device gets the same guest account back, not a new one.
        AuthenActivity again = Robolectric.buildActivity(AuthenActivity.class).setup().get();
        click(loginView(again), R.id.btn_guest_login);
        assertEquals(guest.userId, loggedIn().userId);
    }

    @Test
    public void googleSignInLogsInWithTheGoogleAccount() {
        View root = openLoginScreen();
        click(root, R.id.btn_gg);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(authen).peekNextStartedActivityForResult().intent.getAction());
        // An OK result without account extras stands for no account picked: no login, and the
        // screen stays open.
        answer(authen, Activity.RESULT_OK, new Intent()); // no account chosen
        assertNull(lastBroadcast(SplayAction.LOGIN_SUCCESS_ACTION));
        assertFalse(authen.isFinishing());

        click(root, R.id.btn_gg);
        // The second answer carries an id, email and name, and the server account the session
        // points to stores that Google id.
        answer(authen, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-4711")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "carol@example.com")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Carol"));
        SplaySession session = loggedIn();
        assertEquals("g-4711", server.account(session.userName).optString("google_id"));
        assertTrue(authen.isFinishing());
    }

    @Test
    public void facebookLoginGoesThroughTheMeRequest() {
        click(openLoginScreen(), R.id.btn_fb);
        assertEquals(LoginManager.ACTION_LOGIN, shadowOf(authen).peekNextStartedActivityForResult().intent.getAction());
        // The result is what the Facebook login screen would return; the server account made from
        // it keeps the Facebook id and email.
        answer(authen, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ID, "fb-42")
                .putExtra(LoginManager.EXTRA_NAME, "Dave")
                .putExtra(LoginManager.EXTRA_EMAIL, "dave@example.com")
                .putExtra(LoginManager.EXTRA_GENDER, "male")
                .putExtra(LoginManager.EXTRA_TOKEN_FOR_BUSINESS, "tfb-42"));

        SplaySession session = loggedIn();
        JSONObject account = server.account(session.userName);
        assertEquals("fb-42", account.optString("facebook_id"));
        assertEquals("dave@example.com", account.optString("email"));
    }

    /** Picks the spinner's second entry, the other language; the screen restarts in it. */
    private static AuthenActivity switchLanguage(AuthenActivity screen) {
        ((Spinner) loginView(screen).findViewById(R.id.language_spinner)).setSelection(1);
        // Idling lets the selection take effect; it finishes the screen, which starts a new
        // AuthenActivity in the chosen language.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        return startNext(screen, AuthenActivity.class);
    }

    private static void assertShownIn(AuthenActivity screen, String language, String loginText) {
        View root = loginView(screen);
        assertEquals(loginText, ((TextView) root.findViewById(R.id.btn_login)).getText().toString());
        assertEquals(language, ((Spinner) root.findViewById(R.id.language_spinner)).getSelectedItem().toString());
    }

    @Test
    public void choosingVietnameseRestartsTheScreenInVietnamese() {
        openLoginScreen();
        AuthenActivity restarted = switchLanguage(authen);

        // The choice is stored under language_key, and the restarted screen keeps the login
        // methods extra.
        assertEquals("vi", PreferenceManager.getDefaultSharedPreferences(authen).getString("language_key", ""));
        ArrayList<String> methods = restarted.getIntent().getStringArrayListExtra("com.valraren.gamesdk.login.methods");
        assertTrue(methods.contains("LOGIN_FAST") && methods.contains("LOGIN_FB"));
        // Both the button text and the spinner's selected entry must follow the language.
        assertShownIn(restarted, "Tiếng Việt", "Đăng nhập");
        assertEquals("Chơi với tư cách khách", ((TextView) loginView(restarted).findViewById(R.id.btn_guest_login)).getText().toString());

        AuthenActivity english = switchLanguage(restarted);
        assertShownIn(english, "English", "Log in");
        // Switching twice shows that the spinner toggles between the two languages.
        assertShownIn(switchLanguage(english), "Tiếng Việt", "Đăng nhập");
        // The game's own activity still resolves the English string after the switches.
        assertEquals("en", game.getString(R.string.language));
    }
}
