package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase the ads service reports for analytics (ads/v1/lpm).
 */
public class TransactionRecord {
    public String purchaseTime;
    public String transactionId;
    public String productPrice;
    public String orderId;
    public String currencyCode;

    /**
     * The records in the answer's "data" array, in the server's order; empty when there is no
     * array.
     */
    public static List<TransactionRecord> parseList(JSONObject response) {
        List<TransactionRecord> records = new ArrayList<>();
        JSONArray data = response != null ? response.optJSONArray("data") : null;
        if (data == null) {
            return records;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) {
                continue;
            }
            TransactionRecord record = new TransactionRecord();
            record.purchaseTime = item.optString("purchaseTime");
            record.transactionId = item.optString("transactionId");
            record.productPrice = item.optString("productPrice");
            record.orderId = item.optString("orderId");
            record.currencyCode = item.optString("currencyCode");
            records.add(record);
        }
        return records;
    }
}
