/*
 * Holds one boolean running flag, false until setRunning changes it.
 */
package com.cyrabex.gametools.event;

public class AccessServiceEvent {
    boolean Running = false;

    public boolean isRunning() {
        return Running;
    }

    public void setRunning(boolean running) {
        Running = running;
    }
}
