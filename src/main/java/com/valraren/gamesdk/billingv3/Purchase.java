/*
 * Parses one purchase's JSON once, keeping the original text and the four fields its getters
 * return.
 */
package com.valraren.gamesdk.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase, parsed from the purchase JSON that Google Play returns. */
public class Purchase {
    String mOrderId;
    String mPackageName;
    String mSku;
    String mToken;
    String mOriginalJson;

    /**
     * Invalid JSON throws JSONException; optString yields an empty string for any missing field,
     * so an absent token reads as empty, which consumeAsync reports as -1007.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        // Prints the whole original JSON, purchase token included.
        return "PurchaseInfo: " + mOriginalJson;
    }
}
