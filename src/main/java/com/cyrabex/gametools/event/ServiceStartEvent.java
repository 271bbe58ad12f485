/*
 * Holds one boolean start flag, false until setStart sets it.
 */
package com.cyrabex.gametools.event;

public class ServiceStartEvent {
    private boolean isStart;
    public boolean isStart(){
        return isStart;
    }
    public void setStart(boolean isStart){
        this.isStart = isStart;
    }
}
