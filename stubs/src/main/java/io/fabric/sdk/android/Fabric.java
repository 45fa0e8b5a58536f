/* Stand-in for Fabric: writes each kit it is given to start to Logcat (tag "Fabric"). */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
