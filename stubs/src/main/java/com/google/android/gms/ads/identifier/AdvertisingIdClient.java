/*
 * Stand-in for Google Play services' AdvertisingIdClient: answers as a device without Google Play
 * services does, so there is never an advertising id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdClient {

    /** Play services missing (a connection result code). */
    public static final int SERVICE_MISSING = 1;

    public interface Info {
        String getId();
    }

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Never checks the thread, unlike the real client, which throws IllegalStateException when
        // called on the main thread.
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }
}
