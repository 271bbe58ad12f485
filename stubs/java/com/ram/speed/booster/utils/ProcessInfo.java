// Stand-in for the RAMBooster library (not served here): one running app process found by a scan.
// The app reads nothing from it; it only receives the list.
package com.ram.speed.booster.utils;

public class ProcessInfo {

    private final String processName;
    private final int pid;

    public ProcessInfo(String processName, int pid) {
        this.processName = processName;
        this.pid = pid;
    }

    @Override
    public String toString() {
        return processName + " (" + pid + ")";
    }
}
