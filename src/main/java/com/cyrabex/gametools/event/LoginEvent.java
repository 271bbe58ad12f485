/*
 * Carries one integer sort mode, zero by default, read and written directly.
 */
package com.cyrabex.gametools.event;

public class LoginEvent {
    int sortMode = 0;

    public int getSortMode() {
        return sortMode;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }
}
