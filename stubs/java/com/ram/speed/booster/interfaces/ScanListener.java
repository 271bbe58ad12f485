// Stand-in for the RAMBooster library (not served here): hears the result of RAMBooster.startScan,
// on the main thread. RAM figures are in megabytes.
package com.ram.speed.booster.interfaces;

import com.ram.speed.booster.utils.ProcessInfo;

import java.util.List;

public interface ScanListener {

    void onStarted();

    void onFinished(long availableRam, long totalRam, List<ProcessInfo> processes);
}
