package com.cyrabex.gametools.event;

/**
 * getType and setType read and write the field named sortMode, which defaults to 0.
 */
public class RecordEvent {
    int sortMode = 0;

    public int getType() {
        return sortMode;
    }

    public void setType(int sortMode) {
        this.sortMode = sortMode;
    }
}
