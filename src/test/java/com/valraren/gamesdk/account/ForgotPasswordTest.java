/*
 * Walks the forgot-password flow from the login screen's link through the SDK screens against the
 * test game server. The steps are picking mobile or email, checking the mobile's last four digits,
 * the OTP step with its resend countdown, and the new password, which a later login proves. Each
 * test first seeds accounts on the server, then types and taps in AuthenActivity's container,
 * waiting on the main looper for each fragment, dialog or toast. Wrong digits, a wrong OTP, an
 * unknown username and an account with neither mobile nor email are checked as well.
 */
package com.valraren.gamesdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.tracking.GraphApi;
import com.valraren.splay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ForgotPasswordTest extends SdkTestCase {
    private SplayGameSDK sdk;
    private AuthenActivity screen;

    // the login screen's "forgot password" link, then the username on ForgotPasswordFragment
    private View askFor(String username) {
        sdk = initSdk();
        sdk.showLoginForm();
        // The start request is not there right after showLoginForm returns, so the test polls
        // until the game has asked for an activity before building it.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        screen = startNext(game, AuthenActivity.class);
        Fragment tabs = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment login = tabs.getChildFragmentManager().findFragmentById(R.id.container_1);
        click(login.getView(), R.id.txt_forgot_pass);
        View root = shown(ForgotPasswordFragment.class);
        type(root, R.id.edt_username, username);
        click(root, R.id.btn_next);
        return root;
    }

    private View shown(Class<? extends Fragment> type) {
        // Polls rather than checking once, because each step appears only after its server answer
        // has come back on the main looper.
        waitFor(() -> type.isInstance(current()));
        return current().getView();
    }

    private Fragment current() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog is showing, so a waitFor on the expected text keeps polling, and a
        // dismissed dialog from an earlier step does not count.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void resetsThePasswordByPhone() {
        server.addAccount("bob", "oldpass1", "0912345678", "bob@example.com");
        askFor("bob");

        View step1 = shown(ForgotPasswordStep1Fragment.class);
        RadioButton mobile = step1.findViewById(R.id.radio_mobile);
        // The account's mobile 0912345678 is shown as 091234****, hiding the last four digits,
        // which are what the user types next.
        assertTrue(mobile.getText().toString().endsWith("091234****"));
        click(step1, R.id.radio_mobile);
        type(step1, R.id.edt_last_digit, "5678");
        click(step1, R.id.btn_next);

        View step2 = shown(ForgotPasswordStep2Fragment.class);
        // a second code, read in the SMS app: the resend comes back after the countdown
        TextView resend = step2.findViewById(R.id.lbl_resend_otp);
        click(step2, R.id.lbl_resend_otp);
        waitFor(() -> !resend.isEnabled());
        // Pausing and resuming the screen in mid-countdown, then running 120 seconds of the main
        // looper, must still bring the resend label back enabled.
        lifecycle(screen).pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(resend.isEnabled());
        // The OTP the server recorded for bob, as the user would read it from the SMS.
        type(step2, R.id.edt_otp_full, server.lastOtp("bob"));
        click(step2, R.id.btn_next);

        View reset = shown(ResetPasswordFragment.class);
        type(reset, R.id.edt_password, "newpass2");
        ((TextInputLayout) reset.findViewById(R.id.password_confirm_float_label)).getEditText().setText("newpass2");
        click(reset, R.id.btn_reset_pw);
        waitFor(() -> screen.getString(R.string.update_password_successfully).equals(dialogMessage()));

        JSONObject[] answer = new JSONObject[1];
        // A fresh login with the new password through GraphApi proves the server stored it; the
        // error listener is empty, so a failure shows only as a waitFor timeout.
        GraphApi.getInstance().login("t", "bob", "newpass2", response -> answer[0] = response, error -> { });
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0].optBoolean("status"));
        assertEquals("bob", answer[0].optJSONObject("data").optString("username"));
    }

    @Test
    public void wrongDigitsSendNoOtpAndAWrongOtpKeepsTheStep() {
        server.addAccount("bob", "oldpass1", "0912345678", "");
        askFor("bob");

        // only the mobile is known, so it is the channel already picked
        View step1 = shown(ForgotPasswordStep1Fragment.class);
        assertEquals(View.GONE, step1.findViewById(R.id.radio_email).getVisibility());
        type(step1, R.id.edt_last_digit, "1111");
        click(step1, R.id.btn_next);
        // 1111 does not match the last four digits 5678, so a toast refuses it, no OTP is issued
        // and step 1 stays.
        waitFor(() -> "The digits do not match the account's mobile number".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.lastOtp("bob"));
        assertTrue(current() instanceof ForgotPasswordStep1Fragment);

        type(step1, R.id.edt_last_digit, "5678");
        click(step1, R.id.btn_next);
        View step2 = shown(ForgotPasswordStep2Fragment.class);
        String otp = server.lastOtp("bob");
        // Picks a code sure to differ from the issued one: 000001 if the server issued 000000,
        // otherwise 000000. The password must then stay unchanged.
        type(step2, R.id.edt_otp_full, otp.equals("000000") ? "000001" : "000000");
        click(step2, R.id.btn_next);
        waitFor(() -> "Wrong OTP".equals(dialogMessage()));
        assertTrue(current() instanceof ForgotPasswordStep2Fragment);
        assertEquals("oldpass1", server.account("bob").optString("password"));
    }

    @Test
    public void sendsTheResetMailByEmail() {
        server.addAccount("carol", "oldpass1", "0912345678", "carol@example.com");
        askFor("carol");

        View step1 = shown(ForgotPasswordStep1Fragment.class);
        RadioButton email = step1.findViewById(R.id.radio_email);
        assertTrue(email.getText().toString().endsWith("carol@example.com"));
        click(step1, R.id.radio_email);
        click(step1, R.id.btn_next);
        waitFor(() -> "A mail to reset your password was sent to carol@example.com".equals(dialogMessage()));
        // Choosing email sends a mail rather than an OTP.
        assertNull(server.lastOtp("carol"));

        // its OK goes back to the login screen
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen finishing and starting AuthenActivity again is how the flow returns to login.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AuthenActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anAccountWithoutMobileOrEmailGetsMissingInfo() {
        server.addAccount("dave", "oldpass1", "", "");
        View root = askFor("nobody");
        // nobody was never added, so the username step shows the not-exist toast and stays. dave
        // exists but has neither mobile nor email, so he is sent to MissingInfoFragment instead of
        // step 1.
        waitFor(() -> screen.getString(R.string.account_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof ForgotPasswordFragment);

        type(root, R.id.edt_username, "dave");
        click(root, R.id.btn_next);
        shown(MissingInfoFragment.class);
    }
}
