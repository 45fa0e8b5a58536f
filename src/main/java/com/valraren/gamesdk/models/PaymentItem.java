package com.valraren.gamesdk.models;

/**
 * An in-app product of the shop config (see ClientConfig.parseInAppProducts).
 */
public class PaymentItem {
    public String itemId;
    public String itemName;
    public double price;
    public double weight;
}
