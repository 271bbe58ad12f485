package com.cyrabex.gametools.event;

/**
 * getType and setType read and write the field named type, which defaults to 0.
 */
public class RecordEvent {
    int type = 0;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
