/*
 * Turns the SDK's JSON configuration responses into one shared ClientConfig and a static list of
 * payment groups. parseConfiguration reads an optional "data" wrapper, then login methods, the
 * game currency and nested payment methods, options and price amounts. parseInAppProducts builds
 * product items and attaches them to the groups that parseConfiguration stored, so it must run
 * afterwards for the products to be kept. Both return the same instance, and a field is
 * overwritten only when its key is present, so values from earlier calls remain. A JSONException
 * stops parsing silently and keeps whatever was already assigned.
 */
package com.valraren.gamesdk.core;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valraren.gamesdk.models.GeoPoint;
import com.valraren.gamesdk.models.PaymentItem;
import com.valraren.gamesdk.models.PaymentMethod;
import com.valraren.gamesdk.models.Route;
import com.valraren.gamesdk.models.ShopCatalog;

/**
 * SDK configuration
 * <p/>
 */
public class ClientConfig {
    private static final String TAG = "c";

    /**
     * The one instance that both parsers change and return, so every caller sees the same object.
     */
    private static ClientConfig INSTANCE = new ClientConfig();

    /**
     * Null until a parseConfiguration call has fully read a "paymentMethods" array.
     */
    public static List<ShopCatalog> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * Static rather than per instance: parseConfiguration sets it and parseInAppProducts reads it.
     */
    private static List<ShopCatalog> paymentMethods;

    boolean showLog;

    public List<String> loginMethods;
    public PaymentMethod gameCurrency;

    public static ClientConfig parseConfiguration(final JSONObject responseData) {
        JSONObject data = responseData;

        try {

            // Fields may be wrapped in a "data" object or sit at the top level; a "data" value
            // that is not an object throws, and nothing is parsed.
            if (responseData.has("data")) {
                data = responseData.getJSONObject("data");
            }

            if (data.has("showLog")) {
                INSTANCE.showLog = data.getBoolean("showLog");
            }


            if (data.has("loginMethods")) {
                JSONArray loginMethodsResponse = data.getJSONArray("loginMethods");
                List<String> loginMethodsArray = new ArrayList<String>();
                for (int i = 0, l = loginMethodsResponse.length(); i < l; i++) {
                    loginMethodsArray.add(loginMethodsResponse.getString(i));
                }
                // The whole list is replaced, and an empty array gives an empty list rather than
                // keeping the old one.
                INSTANCE.loginMethods = loginMethodsArray;
            }

            if (data.has("gameCurrency")) {
                JSONObject gameCurrencyResponse = data.getJSONObject("gameCurrency");
                PaymentMethod gameCurrency = new PaymentMethod();
                // Name comes from "data" and type from "type"; both default to an empty string when
                // missing.
                gameCurrency.name = gameCurrencyResponse.optString("data");
                gameCurrency.type = gameCurrencyResponse.optString("type");
                INSTANCE.gameCurrency = gameCurrency;
            }

            if (data.has("paymentMethods")) {
                JSONArray paymentOptions = data.getJSONArray("paymentMethods");
                List<ShopCatalog> paymentGroups = new ArrayList<ShopCatalog>();
                for (int i = 0, il = paymentOptions.length(); i < il; i++) {
                    JSONObject paymentMethodObject = paymentOptions.getJSONObject(i);

                    ShopCatalog shopGroup = new ShopCatalog();
                    shopGroup.method = paymentMethodObject.optString("method");
                    // Without "notice" the group keeps its default notice.
                    if (paymentMethodObject.has("notice")) {
                        shopGroup.notice = paymentMethodObject.getString("notice");
                    }

                    if (paymentMethodObject.has("options")) {

                        JSONArray routesResponse = paymentMethodObject.getJSONArray("options");
                        List<Route> routes = new ArrayList<Route>();
                        for (int j = 0; j < routesResponse.length(); j++) {
                            Route route = new Route();

                            JSONObject routeJSON = routesResponse.getJSONObject(j);

                            JSONArray pricePointResponse = routeJSON.optJSONArray("amounts");
                            List<GeoPoint> pricePoints = new ArrayList<GeoPoint>();
                            for (int k = 0; k < pricePointResponse.length(); k++) {
                                JSONObject pricePointJSON = pricePointResponse.getJSONObject(k);
                                GeoPoint p = new GeoPoint();
                                // Missing amount or gameCurrency become NaN.
                                p.amount = pricePointJSON.optDouble("amount");
                                p.gameCurrency = pricePointJSON.optDouble("gameCurrency");
                                // Promotion is set only when present, and a non-numeric value
                                // throws, which ends all parsing.
                                if (pricePointJSON.has("promotion")) {
                                    p.promotion = pricePointJSON.getDouble("promotion");
                                }
                                pricePoints.add(p);
                            }
                            route.pricePoints = pricePoints;

                            route.currency = routeJSON.optString("currency");
                            routes.add(route);
                        }

                        // The cast holds because routes was created as an ArrayList.
                        shopGroup.routes = (ArrayList<Route>) routes;
                    }

                    paymentGroups.add(shopGroup);
                }
                // Assigned only after every group has parsed, so a failure partway through keeps
                // the previous list.
                paymentMethods = paymentGroups;
            }

        } catch (JSONException e) {
        }


        return INSTANCE;
    }

    /**
     * Here "data" is an array of products, not the object parseConfiguration expects, and any
     * exception keeps the items parsed so far.
     */
    public static ClientConfig parseInAppProducts(final JSONObject responseData) {

        List<PaymentItem> paymentItems = new ArrayList<PaymentItem>();

        try {

            if (responseData.has("data")) {
                JSONArray inAppProducts = responseData.getJSONArray("data");
                for (int i = 0; i < inAppProducts.length(); i++) {
                    JSONObject product = inAppProducts.getJSONObject(i);
                    PaymentItem paymentItem = new PaymentItem();
                    // A missing "productid" gives an empty string.
                    paymentItem.itemId = product.optString("productid");
                    // A missing gameCurrency gives NaN.
                    paymentItem.price = product.optString("price");
                    paymentItem.gameCurrency = product.optDouble("gameCurrency");
                    if (product.has("promotion")) {
                        paymentItem.promotion = product.getDouble("promotion");
                    }

                    paymentItems.add(paymentItem);
                }
            }

        } catch (Exception e) {
        }

        // With no payment groups parsed yet, the products are discarded and the instance is
        // returned unchanged.
        if (paymentMethods != null) {
            if (paymentMethods.size() == 0) {
                return INSTANCE;
            }


            for (ShopCatalog p : paymentMethods) {
                // Every group receives the same list object, so a change made through one group
                // shows in all of them; the cast holds because paymentItems is an ArrayList.
                p.items = (ArrayList<PaymentItem>) paymentItems;
               
            }
        }

        return INSTANCE;
    }
}
