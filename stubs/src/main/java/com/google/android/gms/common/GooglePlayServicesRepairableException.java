/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services need an
 * update or repair. Nothing here throws it, as the stand-in device has no Play services at all.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
