// Stand-in for the Fabric SDK (not served here): crash reporting is a service this build does not
// rebuild. A Kit is what Fabric.with takes; the app passes a Crashlytics instance.
package io.fabric.sdk.android;

public abstract class Kit {
}
