/* Stand-in for Crashlytics: the crash-report kit handed to Fabric.with. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has none of Crashlytics' static logging methods.
 */
public class Crashlytics extends Kit {
}
