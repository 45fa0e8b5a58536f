package com.valraren.gamesdk.models;

import java.util.ArrayList;

/**
 * One payment method of the shop config, with its price routes and products.
 */
public class ShopCatalog {
    public String method;
    public String notice;
    public ArrayList<Route> routes;
    public ArrayList<PaymentItem> items;
}
