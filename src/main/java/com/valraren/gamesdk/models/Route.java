package com.valraren.gamesdk.models;

import java.util.List;

/**
 * A currency option of a payment method and its price points.
 */
public class Route {
    public String currency;
    public List<GeoPoint> pricePoints;
}
