/*
 * Tests the sign-up paths of the login screen: the username form, the duplicate-name screen with
 * its suggestions, mobile registration with OTP confirmation and resend, and the client-side
 * validators. openSignUp reaches the sign-up tab from showLoginForm and stores the AuthenActivity
 * and the tab host fragment in fields that tab and shown read later, so every test calls it first,
 * directly or through a helper. Each step fills a form, clicks, waits for the next fragment in the
 * activity's container, then checks views, the fake server's accounts and LOGIN_SUCCESS
 * broadcasts. The mobile tests go through openMobileForm and confirmOtp, which types the OTP the
 * fake server last recorded for MOBILE.
 */
package com.valraren.gamesdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.GraphApi;
import com.valraren.splay.R;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RegisterTest extends SdkTestCase {
    private static final String USER = "com.valraren.gamesdk.user";
    private static final String PHONE_CODE = "com.valraren.gamesdk.user_phone.cpp";
    private static final String MOBILE = "0912345678";
    /**
     * Set by openSignUp together with tabs; tab() and shown() dereference these, so calling them
     * before openSignUp throws a NullPointerException.
     */
    private AuthenActivity auth;
    private Fragment tabs;

    // showLoginForm → the login screen → its sign-up tab
    private View openSignUp() {
        // The login screen is started by the game activity, so the test waits for that start
        // before taking the activity.
        initSdk().showLoginForm();
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        auth = startNext(game, AuthenActivity.class);
        tabs = auth.getSupportFragmentManager().findFragmentById(R.id.container);
        ((TabLayout) auth.findViewById(R.id.tabs)).getTabAt(1).select();
        // Idling the main looper runs the tab switch's fragment transaction, so tab() finds the
        // new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab() instanceof PhoneRegisterFragment);
        return tab().getView();
    }

    private Fragment tab() {
        // Tab content lives in container_1 of the host fragment's child manager, not in the
        // activity's container.
        return tabs.getChildFragmentManager().findFragmentById(R.id.container_1);
    }

    // the sign-up and mobile forms share these ids
    private static void fill(View form, String name, String password, String confirm, boolean terms) {
        type(form, R.id.edt_username, name);
        type(form, R.id.edt_password, password);
        ((TextInputLayout) form.findViewById(R.id.password_confirm_float_label)).getEditText().setText(confirm);
        ((CheckBox) form.findViewById(R.id.chbox_tos)).setChecked(terms);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Screen changes arrive after the click returns, so this waits until the container holds a
        // fragment of the asked type and only then casts it.
        waitFor(() -> type.isInstance(auth.getSupportFragmentManager().findFragmentById(R.id.container)));
        return type.cast(auth.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String error(View root, int id) {
        View view = root.findViewById(id);
        // TextInputLayout keeps its error on the layout, other views on the TextView; any other
        // view type throws ClassCastException.
        CharSequence error = view instanceof TextInputLayout ? ((TextInputLayout) view).getError()
                : ((TextView) view).getError();
        // Null means no error is set, which the validator test uses to show a field passed.
        return error == null ? null : error.toString();
    }

    private static List<String> names(RadioGroup group) {
        List<String> names = new ArrayList<>();
        // Collects each radio button's label in child order; every child must be a TextView.
        for (int i = 0; i < group.getChildCount(); i++) {
            names.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return names;
    }

    // signs up with a name the server has, which answers -30 with suggestions
    private View signUpTakenName() {
        // The account exists before the form opens, so the register call meets a taken name.
        server.addAccount("takenname", "xyz789", "", "");
        View form = openSignUp();
        fill(form, "takenname", "abc123", "abc123", true);
        click(form, R.id.btn_register);
        return shown(DuplicateUsernameFragment.class).getView();
    }

    private View openMobileForm() {
        click(openSignUp(), R.id.btn_mobile_register);
        assertTrue(tab() instanceof MobileRegisterFragment);
        return tab().getView();
    }

    private SplaySession confirmOtp(View screen) {
        String code = server.lastOtp(MOBILE);
        type(screen, R.id.edt_otp_full, code);
        // The full code typed into edt_otp_full is spread over the single boxes; substring(5) is
        // the sixth character, so a code of 123456 must show 6 in edt_otp6.
        assertEquals(code.substring(5), text(screen, R.id.edt_otp6));
        click(screen, R.id.btn_confirm);
        // The session comes from the user extra of the LOGIN_SUCCESS broadcast.
        return waitForBroadcast(SplayAction.LOGIN_SUCCESS_ACTION).getParcelableExtra(USER);
    }

    @Test
    public void signUpShowsSuccessAndFinishReportsTheLogin() {
        View form = openSignUp();
        fill(form, "newplayer1", "abc123", "abc123", true);
        click(form, R.id.btn_register);

        View done = shown(RegisterSuccessFragment.class).getView();
        assertEquals("newplayer1", text(done, R.id.tv_username));
        // The fake server stores the password as typed, so this checks what the form sent.
        assertEquals("abc123", server.account("newplayer1").optString("password"));
        click(done, R.id.btn_finish);
        // Read with lastBroadcast, not waited for, so the broadcast must already be sent when the
        // finish click returns.
        SplaySession session = lastBroadcast(SplayAction.LOGIN_SUCCESS_ACTION).getParcelableExtra(USER);
        assertEquals("newplayer1", session.userName);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void takenNameRegistersAPickedSuggestion() {
        View screen = signUpTakenName();
        RadioGroup group = screen.findViewById(R.id.radio_group_username);
        List<String> names = names(group);
        assertEquals(3, names.size());
        for (String name : names) {
            // Every suggestion must extend the taken name and be free on the server.
            assertTrue(name.startsWith("takenname") && server.account(name) == null);
        }

        // Picking the second suggestion copies its label into the username field.
        group.getChildAt(1).performClick();
        assertEquals(names.get(1), text(screen, R.id.edt_username));
        click(screen, R.id.btn_register);
        View done = shown(RegisterSuccessFragment.class).getView();
        assertEquals(names.get(1), text(done, R.id.tv_username));
        assertEquals("abc123", server.account(names.get(1)).optString("password"));
    }

    @Test
    public void takenNameRefreshesSuggestionsAndLogsInAsGuest() {
        View screen = signUpTakenName();
        RadioGroup group = screen.findViewById(R.id.radio_group_username);
        List<String> before = names(group);

        View name = screen.findViewById(R.id.edt_username);
        // An ACTION_UP at x = width - 1, y = 1 touches the right end of the name field; the test
        // expects that to fetch new suggestions, waited for as a change from the earlier list.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, name.getWidth() - 1, 1, 0));
        waitFor(() -> !names(group).equals(before));
        assertEquals(3, group.getChildCount());

        click(screen, R.id.btn_guest_login);
        SplaySession guest = waitForBroadcast(SplayAction.LOGIN_SUCCESS_ACTION).getParcelableExtra(USER);
        // The guest login's session reports account type 1.
        assertEquals(1, guest.accountType);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void registerByMobileConfirmsTheOtpAndLogsIn() {
        View form = openMobileForm();
        ((CountryCodePicker) form.findViewById(R.id.ccp)).setCountryForNameCode("US");
        fill(form, MOBILE, "abc123", "abc123", true);
        click(form, R.id.btn_register);

        ConfirmMobileFragment confirm = shown(ConfirmMobileFragment.class);
        assertEquals("1", confirm.getArguments().getString(PHONE_CODE));
        assertEquals(MOBILE, confirmOtp(confirm.getView()).userName);
        assertTrue(server.account(MOBILE).optBoolean("confirmed"));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void pendingMobileGets701AndResendsAfterTheCountdown() {
        View form = openMobileForm();
        JSONObject[] first = new JSONObject[1];
        // Registers the number through the api first, so the form's own register call meets a
        // mobile that is already pending.
        GraphApi.getInstance().registerMobile("t", MOBILE, "abc123", r -> first[0] = r, e -> { });
        waitFor(() -> first[0] != null);
        fill(form, MOBILE, "abc123", "abc123", true);
        click(form, R.id.btn_register);

        // -701 opens the screen without the country code, and it asks for a code itself
        ConfirmMobileFragment confirm = shown(ConfirmMobileFragment.class);
        assertFalse(confirm.getArguments().containsKey(PHONE_CODE));
        View screen = confirm.getView();
        TextView resend = screen.findViewById(R.id.lbl_resend_otp);
        // The resend label is disabled while its countdown runs.
        waitFor(() -> !resend.isEnabled());
        // the user looks at the SMS and comes back
        lifecycle(auth).pause().resume();
        // 120 seconds of looper time let the countdown run out after the pause and resume, which
        // must not stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(resend.isEnabled());
        assertEquals(auth.getString(R.string.resend_otp), resend.getText().toString());

        String old = server.lastOtp(MOBILE);
        click(screen, R.id.lbl_resend_otp);
        waitFor(() -> !resend.isEnabled());
        // Resending makes the fake server issue a new code, and confirmOtp types the newest one.
        assertNotEquals(old, server.lastOtp(MOBILE));
        assertEquals(MOBILE, confirmOtp(screen).userName);
    }

    @Test
    public void signUpValidatorsKeepTheRequestBack() {
        View form = openSignUp();
        PhoneRegisterFragment signUp = (PhoneRegisterFragment) tab();
        fill(form, "", "abc123", "abc123", true);
        click(form, R.id.btn_register);
        assertEquals(auth.getString(R.string.validator_empty), error(form, R.id.edt_username));

        // 6 to 32 characters, at least one letter and one digit, no space
        for (String bad : new String[]{"abcdef", "123456", "abc12", "abc 123", "a1234567890123456789012345678901b"}) {
            fill(form, "player1", bad, bad, true);
            click(form, R.id.btn_register);
            assertEquals(bad, auth.getString(R.string.validator_password_length), error(form, R.id.password_float_label));
        }
        // A password equal to the username is refused even though it meets the length and
        // character rules.
        fill(form, "player1", "player1", "player1", true);
        click(form, R.id.btn_register);
        assertEquals(auth.getString(R.string.validator_username_different_from_pass),
                error(form, R.id.password_float_label));
        fill(form, "player1", "abc123", "abc124", true);
        click(form, R.id.btn_register);
        assertEquals(auth.getString(R.string.validator_confirm), error(form, R.id.password_confirm_float_label));
        // 32 characters, the upper limit, so only the unchecked terms box is left to fail.
        String longest = "a1234567890123456789012345678901";
        fill(form, "player1", longest, longest, false);
        click(form, R.id.btn_register);
        assertEquals(auth.getString(R.string.checkbox_validator), error(form, R.id.chbox_tos));
        // Once the password is valid its earlier error is cleared.
        assertNull(error(form, R.id.password_float_label));

        // no register call went out: it starts with the progress dialog
        assertNull(signUp.progressDialog);
        assertNull(server.account("player1"));
    }
}
