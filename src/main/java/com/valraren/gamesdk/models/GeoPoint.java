package com.valraren.gamesdk.models;

/**
 * A price point: amount, game currency and promotion.
 */
public class GeoPoint {
    public double amount;
    public double gameCurrency;
    public double promotion;
}
