/*
 * Covers the guest account: a fast login made on the device, the choices the guest dialogs offer,
 * and binding that guest to a username and password. guestSession creates the guest and answers
 * the dialog that showLoginForm shows. Each test then reaches RegisterGuestAccountFragment its own
 * way: the dialog's bind button, the payment dialog, or the guest info screen. assertBound checks,
 * on the server and in SessionPrefs, that binding turned the guest into a normal account with the
 * same user id. The last test follows the terms and privacy links to the web page fragment in each
 * language.
 */
package com.valraren.gamesdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.GraphApi;
import com.valraren.gamesdk.tracking.SessionPrefs;
import com.valraren.gamesdk.utils.AccountConstants;
import com.valraren.gamesdk.utils.LocaleHelper;
import com.valraren.splay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class GuestAccountTest extends SdkTestCase {
    private SplayGameSDK sdk;

    // a fast login on this device, then showLoginForm, whose guest dialog gets the given button
    private SplaySession guestSession(int button) {
        // The fast login made through GraphApi registers this device's guest on the server before
        // the form opens. Its user_id is what the broadcast session must carry, whichever dialog
        // button is pressed.
        sdk = initSdk();
        JSONObject[] answer = new JSONObject[1];
        GraphApi.getInstance().fastLogin("t", response -> answer[0] = response, error -> { });
        waitFor(() -> answer[0] != null);
        sdk.showLoginForm();
        pressInDialog(button);
        SplaySession session = waitForBroadcast(SplayAction.LOGIN_SUCCESS_ACTION).getParcelableExtra("com.valraren.gamesdk.user");
        assertEquals(answer[0].optJSONObject("data").optString("user_id"), session.userId);
        // Account type 1 is the guest; assertBound expects 0 after binding.
        assertEquals(1, session.accountType);
        return session;
    }

    private static void pressInDialog(int button) {
        // The guest dialogs are AlertDialogs with a custom layout, so the button is looked up in
        // the dialog's view. The wait also covers a dialog that is not shown yet or lacks the
        // button.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(button) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        // Idling runs the work the tap posted to the main looper, such as the screen it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View shown(AuthenActivity screen, Class<? extends Fragment> type) {
        waitFor(() -> type.isInstance(screen.getSupportFragmentManager().findFragmentById(R.id.container)));
        return screen.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static void fillBindForm(View form, String username, String password) {
        // Fills every field the bind form checks and ticks the terms box, so a test that expects a
        // refusal must undo one of them afterwards.
        type(form, R.id.edt_username, username);
        type(form, R.id.edt_password, password);
        ((TextInputLayout) form.findViewById(R.id.password_confirm_float_label)).getEditText().setText(password);
        ((CheckBox) form.findViewById(R.id.chbox_tos)).setChecked(true);
    }

    private void assertBound(String username, String userId) {
        // The bound account keeps the guest's user_id and becomes account type 0 on the server,
        // and the device's stored session now holds the new name and type.
        JSONObject account = server.account(username);
        assertEquals(0, account.optInt("account_type"));
        assertEquals(userId, account.optString("user_id"));
        assertEquals(username, SessionPrefs.getInstance(game).getUserName());
        assertEquals(0, SessionPrefs.getInstance(game).getAccountType());
    }

    // taps the link inside the text whose words are the label
    private static void clickLink(TextView view, String label) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // The span's own text is compared, so only a link covering exactly these words is
            // clicked; with no match nothing happens and the following wait times out.
            if (label.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                span.onClick(view);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGuestDialogBindsTheGuestToANewName() {
        SplaySession guest = guestSession(R.id.btn_ok);
        Intent next = shadowOf(game).peekNextStartedActivity();
        // The dialog's bind button opens AuthenActivity with the register-guest extra set, which
        // shows the bind form.
        assertTrue(next.getBooleanExtra(AccountConstants.REGISTER_GUEST_EXTRA, false));
        AuthenActivity screen = startNext(game, AuthenActivity.class);

        View form = shown(screen, RegisterGuestAccountFragment.class);
        fillBindForm(form, "newhero1", "secret12");
        // offline the tap only says so; then the screen turns, and the progress shows on the new one
        setOnline(false);
        // Offline, the network error toast is already there once the tap's main-looper work has
        // run.
        click(form, R.id.btn_register);
        assertEquals(screen.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
        setOnline(true);
        // recreate goes through the same steps as a rotation; the test refills the form on the
        // recreated screen before registering.
        screen = (AuthenActivity) lifecycle(screen).recreate().get();
        form = shown(screen, RegisterGuestAccountFragment.class);
        fillBindForm(form, "newhero1", "secret12");
        click(form, R.id.btn_register);
        // The newest dialog, the progress one, must belong to the recreated activity, not the
        // destroyed one.
        assertSame(screen, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        shown(screen, RegisterSuccessFragment.class);
        assertBound("newhero1", guest.userId);
    }

    @Test
    public void aTakenNameOffersSuggestionsThatBindTheGuest() {
        server.addAccount("taken1", "other123", "", "");
        SplaySession guest = guestSession(R.id.btn_guest_login);
        // paying as a guest leads to the binding screen through "frag_guest_register"
        sdk.buyInAppItem("com.example.gem.100", "order-1");
        // Paying as a guest shows the payment dialog, and its bind button asks for AuthenActivity
        // with fragment_name frag_guest_register.
        pressInDialog(R.id.btn_ok);
        assertEquals("frag_guest_register", shadowOf(game).peekNextStartedActivity().getStringExtra("fragment_name"));
        AuthenActivity screen = startNext(game, AuthenActivity.class);

        View form = shown(screen, RegisterGuestAccountFragment.class);
        fillBindForm(form, "taken1", "secret12");
        ((CheckBox) form.findViewById(R.id.chbox_tos)).setChecked(false);
        // With the terms unticked, the register tap sets an error on the checkbox; the test ticks
        // it again before the real attempt.
        click(form, R.id.btn_register);
        assertNotNull(((CheckBox) form.findViewById(R.id.chbox_tos)).getError());
        ((CheckBox) form.findViewById(R.id.chbox_tos)).setChecked(true);
        click(form, R.id.btn_register);

        View pick = shown(screen, DuplicateUsernameFragment.class);
        Fragment duplicate = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // taken1 already exists, so the answer leads to the duplicate-name screen. That screen is
        // told the request came from a guest and offers three suggested names as radio buttons.
        assertTrue(duplicate.getArguments().getBoolean(AccountConstants.KEY_IS_GUEST));
        RadioGroup names = pick.findViewById(R.id.radio_group_username);
        assertEquals(3, names.getChildCount());
        RadioButton first = (RadioButton) names.getChildAt(0);
        first.setChecked(true);
        String picked = first.getText().toString();
        click(pick, R.id.btn_register);
        shown(screen, RegisterSuccessFragment.class);
        assertBound(picked, guest.userId);
        // Binding the suggested name leaves the taken account's password untouched.
        assertEquals("other123", server.account("taken1").optString("password"));
    }

    @Test
    public void theGuestInfoScreenShowsTheSessionAndLeadsToBinding() {
        SplaySession guest = guestSession(R.id.btn_guest_login);
        // The info screen is opened directly, with the guest's name and id passed as extras.
        Intent intent = new Intent(game, AuthenActivity.class)
                .putExtra(AccountConstants.GUEST_INFO_EXTRA, true)
                .putExtra("com.valraren.gamesdk.user_name", guest.userName)
                .putExtra("com.valraren.gamesdk.user_id", guest.userId);
        AuthenActivity screen = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();

        View info = shown(screen, GuestAccountInfoFragment.class);
        assertEquals(guest.userId, ((TextView) info.findViewById(R.id.tv_user_id)).getText().toString());
        assertEquals(guest.userName, ((TextView) info.findViewById(R.id.tv_username)).getText().toString());
        // The fast login gives no email, so the email field shows the not-set text.
        assertEquals(screen.getString(R.string.field_not_set), ((TextView) info.findViewById(R.id.tv_email)).getText().toString());
        // Its finish button leads on to the bind form.
        click(info, R.id.btn_finish);
        shown(screen, RegisterGuestAccountFragment.class);
    }

    @Test
    public void termsAndPrivacyPagesLoadTheAssetsOfTheLanguage() throws Exception {
        // en: the sign-up tab of the login screen
        initSdk().showLoginForm();
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        AuthenActivity screen = startNext(game, AuthenActivity.class);
        Fragment tabs = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        ((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment signUp = tabs.getChildFragmentManager().findFragmentById(R.id.container_1);
        clickLink(signUp.getView().findViewById(R.id.chbox_tos), screen.getString(R.string.tos_2));
        WebView page = shown(screen, WebPageFragment.class).findViewById(R.id.webview);
        assertEquals("file:///android_asset/tos_en.html", shadowOf(page).getLastLoadedUrl());
        // Opening and closing the asset throws an IOException if the loaded page has no file
        // behind it.
        screen.getAssets().open("tos_en.html").close();

        // vi, as the language switch stores it: the guest binding screen
        PreferenceManager.getDefaultSharedPreferences(game).edit().putString("language_key", "vi").commit();
        // Besides the stored preference, the locale is applied before the bind screen is built, so
        // that screen reads vi.
        LocaleHelper.setLocale(game, "vi");
        Intent intent = new Intent(game, AuthenActivity.class).putExtra("fragment_name", "frag_guest_register");
        Activity bind = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();
        View form = shown((AuthenActivity) bind, RegisterGuestAccountFragment.class);
        clickLink(form.findViewById(R.id.chbox_tos), bind.getString(R.string.lbl_pivacy_policy));
        page = shown((AuthenActivity) bind, WebPageFragment.class).findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy_vi.html", shadowOf(page).getLastLoadedUrl());
        bind.getAssets().open("privacy_vi.html").close();
    }
}
