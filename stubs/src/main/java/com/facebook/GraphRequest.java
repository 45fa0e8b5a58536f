/*
 * Stand-in for the Facebook SDK's GraphRequest: a "me" request answers, on the main thread, with
 * the fields of the user its access token belongs to.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** A "fields" parameter (comma separated) limits the answer to those fields. */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject object = meObject();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(object, new GraphResponse());
            }
        });
    }

    // Null when there is no access token to answer for.
    private JSONObject meObject() {
        if (accessToken == null) {
            return null;
        }
        String fields = parameters.getString("fields");
        List<String> names = fields == null
                ? new ArrayList<>(accessToken.userFields.keySet())
                : Arrays.asList(fields.split(","));
        JSONObject object = new JSONObject();
        try {
            for (String name : names) {
                String value = accessToken.userFields.getString(name.trim());
                if (value != null) {
                    object.put(name.trim(), value);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}
