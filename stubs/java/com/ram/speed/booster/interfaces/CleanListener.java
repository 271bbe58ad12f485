// Stand-in for the RAMBooster library (not served here): hears the result of
// RAMBooster.startClean, on the main thread. Figures are in megabytes (GameUtilServiceKitkat2
// shows the first one followed by "MB").
package com.ram.speed.booster.interfaces;

public interface CleanListener {

    void onStarted();

    void onFinished(long memoryFreed, long memoryUsed);
}
