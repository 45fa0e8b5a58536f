/*
 * A Volley request for the game service that carries either form parameters, with any HTTP method,
 * or a JSON body sent by POST with an api_key header. getBodyContentType and getBody choose
 * between the two by whether jsonParams is set, and getHeaders adds the key only when one was
 * given. Volley parses the answer through parseNetworkResponse, which decodes the body as a JSON
 * object, and hands it to the listener through deliverResponse.
 */
package com.valraren.gamesdk.core;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game service call: sends its params as a form, or as a JSON body for the ads log, and hands
 * the answer's body to the listener as a JSONObject.
 */
public class ApiRequest extends Request<JSONObject> {
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

    private final Response.Listener<JSONObject> listener;
    /**
     * Each constructor sets only one of formParams and jsonParams; the other stays null.
     */
    private final Map<String, String> formParams;
    private final Map<String, Object> jsonParams;
    private final String apiKey;

    /**
     * Params go as a form; null for no body. Params with a null value are left out.
     */
    public ApiRequest(int method, String url, Map<String, String> params,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.formParams = params;
        this.jsonParams = null;
        this.apiKey = null;
    }

    /**
     * A POST with the params as a JSON body and the api key in the "api_key" header.
     */
    public ApiRequest(String url, Map<String, Object> params, String apiKey,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.formParams = null;
        this.jsonParams = params;
        this.apiKey = apiKey;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map on each call; a null apiKey, as every form request has, adds nothing.
        Map<String, String> headers = new HashMap<>();
        if (apiKey != null) {
            headers.put("api_key", apiKey);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return jsonParams != null ? JSON_CONTENT_TYPE : FORM_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // A JSON request built with a null map falls through to the form branch and sends no body,
        // with the form content type.
        if (jsonParams != null) {
            return new JSONObject(jsonParams).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (formParams == null) {
            return null;
        }
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : formParams.entrySet()) {
                // Pairs with a null key or value are skipped, not sent as empty.
                if (param.getKey() == null || param.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                // Example: a=x y and b=null become a=x+y, since URLEncoder turns a space into '+';
                // pairs follow the map's iteration order.
                form.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
            throw new RuntimeException(e);
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded with the charset named in the Content-Type header, UTF-8 when none is named.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Only a JSON object parses; an array, an empty body or plain text becomes a
            // ParseError for the error listener.
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener drops a successful answer silently.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
