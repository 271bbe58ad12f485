// Stand-in for Crashlytics (not served here): crash reporting is not rebuilt. The app only creates
// an instance to hand to Fabric.with, which does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has no members here; Crashlytics' static logging methods are absent.
 */
public class Crashlytics extends Kit {
}
