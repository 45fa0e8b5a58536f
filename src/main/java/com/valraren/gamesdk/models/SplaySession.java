package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A logged-in account as the game service returns it; sent to the game with
 * com.splay.login.success.
 */
public class SplaySession implements Parcelable {
    public String userId;
    public String userName;
    public String email;
    public String accessToken;
    public String refreshToken;
    public String expireDate;
    // 0 a full account, 1 a guest
    public int accountType;

    public SplaySession() {
    }

    /**
     * Reads the session from the "data" object of a game service answer; null when the answer
     * carries no access token.
     */
    public static SplaySession fromJson(JSONObject response) {
        if (response == null) {
            return null;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null || TextUtils.isEmpty(data.optString("access_token"))) {
            return null;
        }
        SplaySession session = new SplaySession();
        session.userId = data.optString("user_id");
        session.userName = data.optString("username");
        session.email = data.optString("email");
        session.accessToken = data.optString("access_token");
        session.refreshToken = data.optString("refresh_token");
        session.expireDate = data.optString("expire_date");
        session.accountType = data.optInt("account_type", 0);
        return session;
    }

    protected SplaySession(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        email = in.readString();
        accessToken = in.readString();
        refreshToken = in.readString();
        expireDate = in.readString();
        accountType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(email);
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeString(expireDate);
        dest.writeInt(accountType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SplaySession> CREATOR = new Creator<SplaySession>() {
        @Override
        public SplaySession createFromParcel(Parcel in) {
            return new SplaySession(in);
        }

        @Override
        public SplaySession[] newArray(int size) {
            return new SplaySession[size];
        }
    };
}
