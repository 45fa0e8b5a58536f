/*
 * Drives the in-app purchase flow under Robolectric: a stored login, buyInAppItem, the
 * AuthenActivity it starts, and the purchase screen that activity launches for result, which
 * InAppBillingService answers before the finished broadcast is read. The buy helper ties these
 * steps together and returns the PURCHASE_FINISHED broadcast, so each test only checks its error
 * extra and the fake server's transactions. The screen field is shared state: purchaseScreen sets
 * it, and buy and the unknown-product test read it afterwards, so it stays null when no purchase
 * screen was started. The guest test takes another path, where a dialog appears instead of an
 * activity start.
 */
package com.valraren.gamesdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.SdkTestCase;
import com.valraren.gamesdk.common.SplayAction;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.tracking.GraphApi;
import com.valraren.gamesdk.tracking.SessionPrefs;
import com.valraren.splay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PurchaseTest extends SdkTestCase {
    private static final String ERROR = "com.valraren.gamesdk.transaction.error";
    /**
     * Holds the last start that matched the purchase request code; null means no purchase screen
     * was seen in this test, which productTheServerDoesNotListIsAWrongConfig asserts.
     */
    private ShadowActivity.IntentForResult screen;

    // a login through the api, stored as the SDK stores a session
    private void logIn(boolean guest) {
        // A one-element array lets the callback lambda store the answer; it stays null until the
        // api replies, and that is the condition waited on below.
        JSONObject[] answer = new JSONObject[1];
        if (guest) {
            // A guest login goes through fastLogin and needs no account added on the server first.
            GraphApi.getInstance().fastLogin("t", r -> answer[0] = r, e -> { });
        } else {
            server.addAccount("bob", "secret1", "", "bob@example.com");
            GraphApi.getInstance().login("t", "bob", "secret1", r -> answer[0] = r, e -> { });
        }
        waitFor(() -> answer[0] != null);
        // The stored session is the logged-in state that buyInAppItem starts from in these tests.
        SessionPrefs.getInstance(game).saveSession(SplaySession.fromJson(answer[0]));
    }

    // the purchase screen AuthenActivity started for result; Robolectric lists the game's starts there too
    private ShadowActivity.IntentForResult purchaseScreen(AuthenActivity authen) {
        // Drains every queued start-for-result and keeps only the one with request code 10001, so
        // the game's own starts are consumed and ignored; the field may still hold a match from an
        // earlier poll.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(authen).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode == 10001) {
                screen = next;
            }
        }
        return screen;
    }

    // buys the product and answers Google Play's purchase screen; the game's broadcast
    private Intent buy(String productId) {
        SplayGameSDK sdk = initSdk();
        logIn(false);
        sdk.buyInAppItem(productId, "order-1");
        AuthenActivity authen = startNext(game, AuthenActivity.class);
        assertTrue(authen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PurchaseFragment);
        // Either outcome ends the wait: a purchase screen to answer, or a finished broadcast sent
        // without one, as for a product the server does not list.
        waitFor(() -> purchaseScreen(authen) != null || lastBroadcast(SplayAction.PURCHASE_FINISHED_ACTION) != null);
        if (screen != null) {
            assertEquals(InAppBillingService.ACTION_PURCHASE, screen.intent.getAction());
            assertEquals(productId, screen.intent.getStringExtra(InAppBillingService.EXTRA_SKU));
            Instrumentation.ActivityResult result = InAppBillingService.answer(screen.intent);
            shadowOf(authen).receiveResult(screen.intent, result.getResultCode(), result.getResultData());
        }
        // Read only after the result was delivered, so the broadcast carries the outcome of the
        // answered screen.
        Intent finished = waitForBroadcast(SplayAction.PURCHASE_FINISHED_ACTION);
        assertTrue(authen.isFinishing());
        return finished;
    }

    @Test
    public void unpaidPurchaseEndsInUserCancel() {
        Intent finished = buy("com.example.gem.100");
        assertEquals("user_cancel", finished.getStringExtra(ERROR));
        // A cancelled purchase leaves no transaction on the fake server.
        assertTrue(server.transactions().isEmpty());
    }

    @Test
    public void paidPurchaseIsRefusedBySignatureCheck() {
        // no ggkey is shipped, so the unsigned purchase must not pass
        InAppBillingService.markPaid("com.example.gem.550");
        Intent finished = buy("com.example.gem.550");
        assertEquals("Signature verification failed for sku com.example.gem.550", finished.getStringExtra(ERROR));
        // A refused purchase carries only the error text, with no transaction result parcel.
        assertNull(finished.getParcelableExtra("com.valraren.gamesdk.transaction.result"));
        assertTrue(server.transactions().isEmpty());
    }

    @Test
    public void productTheServerDoesNotListIsAWrongConfig() {
        Intent finished = buy("com.example.unknown");
        assertEquals("wrong_config_or_invalid_item", finished.getStringExtra(ERROR));
        // The error came before billing: no purchase screen was ever started for this product.
        assertNull(screen);
    }

    @Test
    public void guestGetsThePaymentDialogThatOpensGuestRegistration() {
        SplayGameSDK sdk = initSdk();
        logIn(true);
        sdk.buyInAppItem("com.example.gem.100", "order-1");
        // A guest gets no activity start from buyInAppItem; a dialog is shown instead.
        assertNull(shadowOf(game).peekNextStartedActivity());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing OK closes the dialog and makes the game start AuthenActivity with the guest
        // registration fragment name.
        click(dialog.getWindow().getDecorView(), R.id.btn_ok);
        assertFalse(dialog.isShowing());
        AuthenActivity authen = startNext(game, AuthenActivity.class);
        assertEquals("frag_guest_register", authen.getIntent().getStringExtra("fragment_name"));
        assertTrue(authen.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof RegisterGuestAccountFragment);
    }
}
