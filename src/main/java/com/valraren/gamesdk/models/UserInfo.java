package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * An account's recovery contacts, from get_user_info_by_name; carried through the forgot-password
 * screens.
 */
public class UserInfo implements Parcelable {
    public String username;
    public String email;
    public String mobile;

    public UserInfo() {
    }

    // reads the "data" object of the answer; null when there is none
    public static UserInfo fromJson(JSONObject response) {
        if (response == null) {
            return null;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        UserInfo user = new UserInfo();
        user.username = data.optString("username");
        user.email = data.optString("email");
        user.mobile = data.optString("mobile");
        return user;
    }

    protected UserInfo(Parcel in) {
        username = in.readString();
        email = in.readString();
        mobile = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(mobile);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
