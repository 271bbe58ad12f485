/*
 * Carries one integer sort mode, zero by default, with a getter and setter.
 */
package com.cyrabex.gametools.event;

public class SortChangeEvent {
    int sortMode = 0;

    public int getSortMode() {
        return sortMode;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }
}
