/*
 * Buys one Google Play product for a server order. setupViews reads the order and product ids,
 * fetches the shop config, finds the matching item and starts an IabHelper. The helper's callbacks
 * then chain from setup to the inventory query, to consuming a leftover owned item or launching
 * the purchase flow, to consuming the purchase, and finally to reporting it to the server.
 * billingHelper is shared by all of these callbacks, and onDestroy sets it to null. Each failure
 * ends in finishWithError, which broadcasts the error and closes the activity.
 */
package com.valraren.gamesdk.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.billingv3.IabHelper;
import com.valraren.gamesdk.billingv3.IabResult;
import com.valraren.gamesdk.billingv3.Inventory;
import com.valraren.gamesdk.billingv3.Purchase;
import com.valraren.gamesdk.core.ClientConfig;
import com.valraren.gamesdk.models.PaymentItem;
import com.valraren.gamesdk.models.PaymentMethod;
import com.valraren.gamesdk.models.ShopCatalog;
import com.valraren.gamesdk.models.SplayTransResult;
import com.valraren.gamesdk.tracking.AnalyticsTracker;
import com.valraren.gamesdk.utils.AppUtils;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.splay.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fields are filled in order: the ids from the arguments, then productItems and selectedItem from
 * the config reply, then billingHelper. Later callbacks read them without checking them again, so
 * they rely on that order.
 */
public class PurchaseFragment extends BaseFragment {

    /**
     * Passed as the first argument of reportInappPurchase when the consumed purchase is reported.
     */
    static final String TAG = "j";
    private Bundle arguments;
    /**
     * Stays empty unless the arguments carry an "order_id" entry, and is sent as-is in the
     * purchase report.
     */
    private String orderId = "";
    /**
     * The SKU to buy. It must match an itemId in the first non-empty server catalog, or the screen
     * closes with an error.
     */
    String productId;
    PaymentMethod gameCurrency;
    ClientConfig configResponse;
    /**
     * Items of the first catalog that has any; the inventory check scans all of them for owned
     * purchases.
     */
    public ArrayList<PaymentItem> productItems;
    PaymentItem selectedItem;
    final ArrayList<String> grantedProductIds = new ArrayList<>();
    /**
     * Created only once the product is found, and set to null in onDestroy. Every billing callback
     * checks it first because callbacks can arrive after the fragment is destroyed.
     */
    IabHelper billingHelper;

    @Override
    protected void loadData() {

    }

    @Override
    protected void setupViews() {
        // The progress shown here is dismissed when the config call answers; if apiClient is
        // null, nothing dismisses it.
        showProgress("", true);
        // With no arguments, orderId stays empty and productId stays null. TextUtils.equals treats
        // a null productId as equal only to a null itemId, so normally no item matches and the
        // screen closes.
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("order_id")) {
                orderId = arguments.getString("order_id");
            }

            if (arguments.containsKey("product_id")) {
                productId = arguments.getString("product_id");
            }
        }

        if (getActivity() != null) {
            AnalyticsTracker.trackScreen(getActivity(), "iap");
        }
        if (apiClient != null) {
            apiClient.getInAppProducts(preferences.getAccessToken(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissProgress();
                            boolean status = response.optBoolean("status");
                            int errorCode = response.optInt("error_code");

                            // Both checks must pass: status true and error_code 0, where optInt
                            // gives 0 when the key is absent. For example, status true with
                            // error_code 5 goes to the message branch.
                            if (status && errorCode == 0) {
                                AnalyticsTracker.trackEvent("api_get_config", "success", "success");
                                configResponse = ClientConfig.parseInAppProducts(response);
                                if (configResponse != null) {
                                    gameCurrency = configResponse.gameCurrency;

                                    List<ShopCatalog> payments = ClientConfig.getPaymentMethods();
                                    if (payments != null) {
                                        boolean has_product_id = false;
                                        // Only the first catalog with a non-empty item list is
                                        // searched, and the break stops there even when nothing
                                        // matched. For example, with catalogs [empty, A, B] only A
                                        // is searched.
                                        for (ShopCatalog p : payments) {
                                            if (p.items != null && p.items.size() > 0) {
                                                productItems = p.items;
                                                for (PaymentItem itemIAP : p.items) {
                                                    // If several items share the id, the last one
                                                    // becomes selectedItem.
                                                    if (TextUtils.equals(itemIAP.itemId, productId)) {
                                                        selectedItem = itemIAP;
                                                        grantedProductIds.add(productId);
                                                        has_product_id = true;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // Here the toast and RESULT_OK are set directly, then
                                        // finishWithError broadcasts the
                                        // "wrong_config_or_invalid_item" code.
                                        if (!has_product_id) {
                                            // not contain product_id, return;
                                            Toast.makeText(context, context.getResources().getString(R.string.recharge_error_message), Toast.LENGTH_SHORT).show();
                                            getActivity().setResult(Activity.RESULT_OK);

                                            getActivity().finish();
                                            finishWithError("wrong_config_or_invalid_item");
                                            return;
                                        }
                                        // The helper gets the reversed meta-data key from
                                        // getGgKey. Setup is asynchronous and continues in the
                                        // listener below.
                                        billingHelper = new IabHelper(context, getGgKey());
                                        billingHelper.enableDebugLogging(true);
                                        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                            @Override
                                            public void onIabSetupFinished(IabResult setUpResult) {
                                                if (!setUpResult.isSuccess()) {
                                                    // Oh noes, there was a problem.
                                                    finishWithError("Problem setting up in-app billing:");
                                                    return;
                                                }

                                                // Have we been disposed of in the meantime? If so, quit.
                                                if (billingHelper == null) {
                                                    finishWithError("Problem setting up in-app billing:");
                                                    return;
                                                }
                                                try {
                                                    // The inventory result arrives in
                                                    // queryInventoryListener, which decides between
                                                    // consuming an owned item and buying.
                                                    billingHelper.queryInventoryAsync(queryInventoryListener);
                                                } catch (IabHelper.IabAsyncInProgressException e) {
                                                }
                                            }
                                        });
                                    } else {
                                        // With no payment catalogs, the screen closes with a toast
                                        // and RESULT_OK but sends no broadcast.
                                        Toast.makeText(context, getString(R.string.recharge_error_message), Toast.LENGTH_SHORT).show();
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                }
                            } else {
                                // The server's message becomes the error string that
                                // finishWithError broadcasts.
                                String msg = response.optString("message");
                                finishWithError(msg);

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgress();

                            // When the cause has a message, AppUtils.toEventLabel turns it into
                            // the event label; otherwise the fixed label "connection_error" is
                            // used.
                            if (error != null && error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                                AnalyticsTracker.trackEvent("api_get_config", "connection_error", AppUtils.toEventLabel(error.getCause().getMessage()));
                            } else {
                                AnalyticsTracker.trackEvent("api_get_config", "connection_error", "connection_error");
                            }
                            finishWithError("get_config_error");
                        }
                    });
        }
    }



    /*
     * Callbacks
     */


    // Listener that's called when we finish querying the list of items we own
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Both checks end the activity through finishWithError, so no purchase flow starts
            // after onDestroy or after a failed query.
            if (billingHelper == null) {
                finishWithError("Problem setting up in-app billing:");
                return;
            }

            if (result.isFailure()) {
                finishWithError("Problem setting up in-app billing:");
                return;
            }

            // An owned item that was never consumed is consumed before a new purchase starts
            for (PaymentItem item : productItems) {
                // Only the first owned item found is consumed, and the method returns right there.
                // The purchase flow therefore does not launch in this pass, and
                // consumeFinishedListener goes on to report that owned purchase to the server.
                Purchase purchase = inventory.getPurchase(item.itemId);
                if (purchase != null) {
                    try {
                        billingHelper.consumeAsync(purchase, consumeFinishedListener);
                        return;
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        return;
                    }
                }
            }
            try {
                if (getActivity() != null) {
                    // The final empty string is the developer payload argument of
                    // launchPurchaseFlow.
                    billingHelper.launchPurchaseFlow(getActivity(), productId, 10001, purchaseFinishedListener, "");
                } else {
                    finishWithError("Problem setting up in-app billing:");
                    return;
                }
            } catch (IabHelper.IabAsyncInProgressException e) {
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (billingHelper == null) {
                finishWithError("Problem setting up in-app billing:");
                return;
            }

            if (result.isFailure()) {
                // The helper's user-cancelled response gets its own toast and the "user_cancel"
                // error code.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    Toast.makeText(getContext(), getText(R.string.user_canceled), Toast.LENGTH_LONG).show();
                    finishWithError("user_cancel");
                    return;
                }
                // Any other failure passes the helper's message on as the error string.
                finishWithError(result.getMessage());
                return;
            }

            try {
                // A successful purchase is consumed at once so the same item can be bought again;
                // consumeFinishedListener then reports it.
                billingHelper.consumeAsync(purchase, consumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
            }
        }
    };

    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) {
                finishWithError("Problem setting up in-app billing:");
                return;
            }

            if (result.isSuccess()) {
                // successfully consumed, so the purchase is reported to the server
                if (purchase != null) {
                    AnalyticsTracker.trackEvent("consume_iap", "success", "success");
                    // This progress stays up while the report request runs and is dismissed by the
                    // server reply.
                    showProgress("", false);
                    // The report carries the server order id, the selected item's price, the Play
                    // order id, the original JSON with ",TransID: " and the order id appended, and
                    // a "package|sku|token" string. For example, SKU coins_100 and token t give
                    // "pkg|coins_100|t".
                    apiClient.reportInappPurchase(TAG, preferences.getAccessToken(), orderId, selectedItem.price,
                            purchase.getOrderId(),
                            purchase.getOriginalJson() + ",TransID: " + purchase.getOrderId(),
                            purchase.getPackageName() + "|" + purchase.getSku() + "|" + purchase.getToken(),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    dismissProgress();
                                    try {
                                        boolean status = response.optBoolean("status");
                                        int errorCode = response.optInt("error_code");

                                        // The same status and error_code rule as the config reply
                                        // decides success.
                                        if (status && errorCode == 0) {
                                            AnalyticsTracker.trackEvent("api_log_iap", "success", "success");
                                            final SplayTransResult result = SplayTransResult.deserialize(response);
                                            if (result != null)
                                                DialogHelper.showMessage(context, context.getResources().getString(R.string.congrats), context.getResources().getString(R.string.ggplay_payment_success), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The result is broadcast under the same action that
                                                        // finishWithError uses, with the error key set to
                                                        // "success", so receivers tell the outcomes apart by
                                                        // that key.
                                                        Intent intent = new Intent("com.splay.purchase.finished");
                                                        Bundle data = new Bundle();
                                                        data.putParcelable("com.valraren.gamesdk.transaction.result", result);
                                                        data.putString("com.valraren.gamesdk.transaction.error", "success");
                                                        intent.putExtras(data);
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                        dialog.dismiss();
                                                        ((Activity) context).finish();
                                                    }
                                                });
                                        } else {
                                            String msg = response.optString("message");
                                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                            finishWithError(msg);
                                        }
                                    } catch (Exception e) {
                                        // Any exception while handling the reply, such as from
                                        // deserialize or the dialog, ends with the fixed error
                                        // string "error".
                                        finishWithError("error");
                                        if (!TextUtils.isEmpty(e.getMessage())) {
                                            AnalyticsTracker.trackEvent("api_log_iap", "error", AppUtils.toEventLabel(e.getMessage()));
                                        }
                                        e.printStackTrace();
                                    }
                                }
                            },
                            createErrorListener("api_log_iap", ""));
                }
            } else {
                // A failed consume finishes with the helper's message and logs the result's text
                // as the event label.
                finishWithError(result.getMessage());
                AnalyticsTracker.trackEvent("consume_iap", "error", "error: " + result);
            }
        }
    };

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        if (billingHelper != null) {
            // disposeWhenFinished lets a running asynchronous operation end before the helper
            // releases its service. Setting the field to null is what the callbacks' null checks
            // detect.
            billingHelper.disposeWhenFinished();
            billingHelper = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives when no helper exists closes the screen with an error instead of
        // being passed on.
        if (billingHelper == null) {
            finishWithError("Problem setting up in-app billing:");
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // The billing key is stored reversed in the "ggkey" meta-data entry
    String getGgKey() {
        // Returns empty when the package has no meta-data bundle or the lookup throws. A missing
        // "ggkey" entry gives null, which is returned unreversed, and empty values are also left
        // as they are.
        String ggkey = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                ggkey = bundle.getString("ggkey");
                if (!TextUtils.isEmpty(ggkey))
                    ggkey = new StringBuilder(ggkey).reverse().toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return ggkey;
    }

    /**
     * Every failure path ends here. It broadcasts the error string locally under
     * "com.splay.purchase.finished", shows the generic recharge error toast, and finishes the
     * activity through the context cast.
     */
    void finishWithError(String error) {
        Intent intent = new Intent("com.splay.purchase.finished");
        Bundle bundle = new Bundle();
        bundle.putString("com.valraren.gamesdk.transaction.error", error);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // RESULT_OK is set on failure too, so callers learn the outcome only from the broadcast.
        if (getActivity() != null) {
            Toast.makeText(context, context.getResources().getString(R.string.recharge_error_message), Toast.LENGTH_SHORT).show();
            getActivity().setResult(Activity.RESULT_OK);
        }
        ((Activity) context).finish();
    }

}
