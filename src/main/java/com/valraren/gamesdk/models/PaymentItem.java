package com.valraren.gamesdk.models;

/**
 * An in-app product of the shop config (see ClientConfig.parseInAppProducts).
 */
public class PaymentItem {
    public String itemId;
    public String price;
    public double gameCurrency;
    public double promotion;
}
