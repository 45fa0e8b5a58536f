package com.valraren.gamesdk.models;

/**
 * The game currency of the shop config.
 */
public class PaymentMethod {
    public String type;
    public String name;
}
