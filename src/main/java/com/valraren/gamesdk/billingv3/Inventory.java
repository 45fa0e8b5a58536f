package com.valraren.gamesdk.billingv3;

import java.util.HashMap;
import java.util.Map;

/** The purchases the user owns, by product id, as read from the billing service. */
public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** Returns the owned purchase of this product, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // Keyed by sku, so a later purchase of the same sku replaces the earlier one.
        mPurchaseMap.put(p.getSku(), p);
    }
}
