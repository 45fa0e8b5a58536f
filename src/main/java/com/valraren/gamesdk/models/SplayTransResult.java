package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A purchase the game service has recorded (from_inapp); sent to the game with
 * com.splay.purchase.finished.
 */
public class SplayTransResult implements Parcelable {
    public String transactionId;
    // the game's own order id, passed to buyInAppItem
    public String orderId;
    public String amount;

    public SplayTransResult() {
    }

    // reads the "data" object of the answer; null when it names no transaction
    public static SplayTransResult deserialize(JSONObject response) {
        if (response == null) {
            return null;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null || TextUtils.isEmpty(data.optString("transaction_id"))) {
            return null;
        }
        SplayTransResult result = new SplayTransResult();
        result.transactionId = data.optString("transaction_id");
        result.orderId = data.optString("order_id");
        result.amount = data.optString("amount");
        return result;
    }

    protected SplayTransResult(Parcel in) {
        transactionId = in.readString();
        orderId = in.readString();
        amount = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionId);
        dest.writeString(orderId);
        dest.writeString(amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SplayTransResult> CREATOR = new Creator<SplayTransResult>() {
        @Override
        public SplayTransResult createFromParcel(Parcel in) {
            return new SplayTransResult(in);
        }

        @Override
        public SplayTransResult[] newArray(int size) {
            return new SplayTransResult[size];
        }
    };
}
