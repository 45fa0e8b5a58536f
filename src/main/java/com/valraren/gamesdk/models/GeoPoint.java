package com.valraren.gamesdk.models;

/**
 * A price point: amount (latitude), game currency (longitude), promotion (altitude).
 */
public class GeoPoint {
    public double latitude;
    public double longitude;
    public double altitude;
}
