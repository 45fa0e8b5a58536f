/*
 * Wraps Google Play's in-app billing service, version 3, for in-app products. startSetup binds the
 * service and, once the connection callback confirms support, marks the helper set up;
 * queryInventoryAsync, launchPurchaseFlow and consumeAsync refuse to run before that and share one
 * async-in-progress flag, so only one of them runs at a time. A purchase started by
 * launchPurchaseFlow keeps that flag until its screen's result comes through handleActivityResult.
 * Queries and consumes are posted to a main-looper Handler, so their service calls and listeners
 * run on the main thread. disposeWhenFinished unbinds at once or defers it to flagEndAsync.
 */
package com.valraren.gamesdk.billingv3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3) for one-time products: binds the
 * service, reads the owned items, launches the purchase screen and consumes purchases. Every
 * purchase is checked against the app's public key (RSA, SHA1withRSA) before it is handed on;
 * a purchase that fails the check, or any purchase when there is no key, is refused.
 * Async results are delivered on the main thread.
 */
public class IabHelper {
    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported by startSetup when the service cannot be bound at all.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Used both for a purchase whose signature fails and for an inventory holding any such
     * purchase; in the first case the listener still gets the parsed Purchase.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Reported by consumeAsync, without calling the service, when the purchase has no token.
     */
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    // Keys of the service's bundles and of the purchase screen's result
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Read through getResponseCode, which counts a missing code as success.
     */
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /**
     * Paired by index with the purchase data list; queryPurchases rejects the page when the two
     * lengths differ.
     */
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Non-empty when more owned items follow on another page; queryPurchases passes it back to
     * fetch that page.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * The item type passed in every service call this class makes.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;
    static final String TAG = "IabHelper";

    Context mContext;
    /**
     * Checked by verifyPurchase for every purchase; when null or empty, every purchase fails
     * verification.
     */
    String mSignatureBase64;
    /**
     * Set only by the connection callback; cleared on disconnect and by dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Posted work runs on the main thread, after the posting method has returned, whatever thread
     * called it.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    boolean mDebugLog = false;
    /**
     * True only after the service answered isBillingSupported with 0; dispose clears it, so later
     * operations throw.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes.
     */
    boolean mDisposeAfterAsync = false;
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in logs and in the exception a second start throws.
     */
    String mAsyncOperation = "";

    // The purchase screen in progress
    int mRequestCode;
    /**
     * Non-null only between a launched purchase screen and its result; together with mRequestCode
     * it lets handleActivityResult pick out its own result.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null except on success and on a failed signature check.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation is started while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the app's public key from the Play console (base64 X.509); purchases
     *                        are verified with it
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Holds the application context when there is one, so the service binding is not tied to
        // the lifetime of the activity passed in.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and checks it supports in-app products, version 3. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection arriving after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // Any non-zero answer goes to the listener unchanged and leaves the helper not
                    // set up, so later operations throw IllegalStateException.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };

        // An explicit package is required for bindService on newer Android versions and limits the
        // binding to the Play Store app.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // A SecurityException from binding is handled like a refused binding.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // On failure the listener is called before startSetup returns, with code 3; the connection
        // is dropped so dispose does not try to unbind it.
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Reads the owned in-app items; the listener gets them on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws IllegalStateException before setup and IabAsyncInProgressException while another
        // operation runs; neither calls the listener.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    // On a failing code inv keeps the purchases of pages read before it; with
                    // -1003 it holds every purchase that passed the check.
                    int response = queryPurchases(inv);
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Inventory refresh successful.")
                            : new IabResult(response, "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The flag is cleared before the listener runs so the listener can start the next
                // operation; if a dispose was deferred it happens here, mDisposed turns true and
                // the listener is skipped.
                flagEndAsync();
                if (!mDisposed) listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Asks the service for the purchase screen of this product and starts it on the activity
     * with the request code; its result must be passed to {@link #handleActivityResult}.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        // Unlike queries and consumes, the flag set here stays set after this method returns,
        // until handleActivityResult ends it.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            // Errors end the operation at once and call the listener synchronously with a null
            // purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            Intent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored so handleActivityResult can recognise this screen's result by its request
            // code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startActivityForResult(buyIntent, requestCode);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false when the request code is not the one of
     * the purchase in progress (the result is not for this helper).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no purchase is pending, are left for
        // the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Ends the operation begun by launchPurchaseFlow, whatever the outcome below.
        flagEndAsync();

        // Taken and cleared up front, so the listener is called once per launch and a repeat of
        // the same result returns false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A result without extras, or without a code, counts as response 0.
        int responseCode = getResponseCode(data.getExtras() != null ? data.getExtras().get(RESPONSE_CODE) : null);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Outcomes, by example: RESULT_OK (-1) with code 0 goes on to parsing and the signature
        // check; RESULT_OK with code 7 reports 7; RESULT_CANCELED (0) reports -1005; any other
        // result code reports -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Purchase data: " + purchaseData);
            Purchase purchase;
            try {
                // Missing purchase data is reported like unparsable data, as -1002.
                if (purchaseData == null) throw new JSONException("no purchase data");
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // The signature is checked over the exact purchase string the screen returned.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                Log.w(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Consumes an owned purchase so the product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // Same guards as queryInventoryAsync; the purchase is not read until the posted task runs.
        checkSetupDone("consume");
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                // An empty token fails with -1007 without a service call; Purchase stores an empty
                // string for a missing token.
                if (TextUtils.isEmpty(token)) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                                : new IabResult(response, "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                    }
                }
                // As in queryInventoryAsync: the flag is cleared first, and a deferred dispose
                // suppresses the listener.
                flagEndAsync();
                if (!mDisposed) listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** Releases the service now, or when the running async operation ends. */
    public void disposeWhenFinished() {
        if (mAsyncInProgress) {
            logDebug("Will dispose after async operation finishes.");
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    void dispose() {
        // Clearing mSetupDone makes every later operation throw IllegalStateException; startSetup
        // throws through checkNotDisposed instead.
        mSetupDone = false;
        // mServiceConn is null when binding failed or dispose already ran, so the service is
        // unbound at most once.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    // Owned items, page by page; purchases failing the signature check are left out
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Set when any purchase on any page fails its check, so the final code reports it even
        // though the others were added.
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            // The first call passes null for the first page; each later call passes the previous
            // page's continuation token.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned.get(RESPONSE_CODE));
            // A failing page stops the loop and its code is returned, leaving earlier pages'
            // purchases in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;

            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            // Example: a page of three purchases with one bad signature adds two to inv and makes
            // the result -1003 once all pages are read; a JSONException from parsing a verified
            // one goes up to the caller.
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(dataList.get(i)));
                } else {
                    Log.w(TAG, "Owned purchase signature verification FAILED: " + dataList.get(i));
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when the signature is a valid SHA1withRSA signature of the data under the
     * base64 X.509 public key. A missing key, data or signature never passes.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Base64 text that does not decode throws IllegalArgumentException, which is caught
            // below and yields false, as do a malformed key or an unavailable algorithm.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data is verified as its UTF-8 bytes.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    // The service sends RESPONSE_CODE as an int (some versions as a long)
    static int getResponseCode(Object o) {
        // A missing code counts as success, 0.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // Narrowed to int: a Long 6 becomes 6.
        if (o instanceof Long) return (int) (long) (Long) o;
        // Any other type is reported as -1002.
        return IABHELPER_BAD_RESPONSE;
    }

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws, naming both operations, if another operation holds the flag; otherwise records this
     * one as running.
     */
    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // Completes a dispose that disposeWhenFinished deferred while the operation ran.
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
