package com.valraren.gamesdk.models;

import java.util.ArrayList;

/**
 * One payment method of the shop config, with its price routes and products.
 */
public class ShopCatalog {
    public String groupId;
    public String groupName;
    public ArrayList<Route> routes;
    public ArrayList<PaymentItem> items;
}
