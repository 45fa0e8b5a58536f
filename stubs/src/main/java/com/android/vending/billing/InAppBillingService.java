/*
 * Stand-in for Google Play's in-app billing service, version 3, and its purchase screen. It
 * answers as an account that has paid for nothing: billing is supported, nothing is owned, and
 * the purchase screen returns no purchase. Only markPaid, called by a test, makes the screen
 * return a purchase, and that purchase is unsigned (Google Play's signing key is not here), so the
 * app's signature check refuses it.
 *
 * The purchase screen is an Intent with action ACTION_PURCHASE that the app starts for result;
 * whoever plays the user gets its answer from answer(buyIntent) and hands that back as the
 * activity result.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InAppBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    // Response codes of billing version 3
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String PLAY_PACKAGE = "com.android.vending";

    private static InAppBillingService instance;
    // Products a test has paid for; each mark pays for one purchase
    private static final Set<String> paidSkus = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();

    static synchronized InAppBillingService getInstance() {
        if (instance == null) instance = new InAppBillingService();
        return instance;
    }

    /** Test-only: the next purchase screen for this product returns a (unsigned) purchase. */
    public static synchronized void markPaid(String sku) {
        paidSkus.add(sku);
    }

    /**
     * The purchase screen's answer to a buy intent from getBuyIntent. Unpaid: RESULT_CANCELED with
     * RESPONSE_CODE 1 (user cancelled). Paid by markPaid: RESULT_OK with RESPONSE_CODE 0, the
     * purchase JSON in INAPP_PURCHASE_DATA and an empty INAPP_DATA_SIGNATURE.
     */
    public static Instrumentation.ActivityResult answer(Intent buyIntent) {
        String sku = buyIntent.getStringExtra(EXTRA_SKU);
        boolean paid;
        synchronized (InAppBillingService.class) {
            paid = paidSkus.remove(sku);
        }
        Intent data = new Intent();
        if (!paid) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA." + digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(5));
            purchase.put("packageName", buyIntent.getStringExtra(EXTRA_PACKAGE_NAME));
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", buyIntent.getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
            purchase.put("purchaseToken", token());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        // Only Google Play can sign a purchase; this one comes back without a signature
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        if (!supported(apiVersion, type)) {
            b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return b;
        }
        // Nothing is owned
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (!supported(apiVersion, type)) {
            b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return b;
        }
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(sku)) {
            b.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return b;
        }
        Intent screen = new Intent(ACTION_PURCHASE);
        screen.setPackage(PLAY_PACKAGE);
        screen.putExtra(EXTRA_PACKAGE_NAME, packageName);
        screen.putExtra(EXTRA_SKU, sku);
        screen.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        b.putInt("RESPONSE_CODE", RESULT_OK);
        // BUY_INTENT is a plain Intent here; Google Play returns a PendingIntent, started through
        // its IntentSender.
        b.putParcelable("BUY_INTENT", screen);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) return RESULT_BILLING_UNAVAILABLE;
        // Nothing is owned, so no token names an owned purchase
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * Only "inapp" counts here; Google Play also supports "subs" for subscriptions.
     */
    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) sb.append((char) ('a' + random.nextInt(26)));
        return sb.toString();
    }
}
