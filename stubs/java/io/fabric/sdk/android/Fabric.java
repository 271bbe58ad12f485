// Stand-in for the Fabric SDK (not served here): crash reporting is not rebuilt, so starting the
// kits is a no-op. Called once from ProcessApplication.onCreate.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        // Nothing is sent anywhere.
    }
}
