/*
 * A lazily created process-wide singleton holding a debug flag and the current screen object; the
 * static DToast reads the flag through getInstance, so toasts show only after init(..., true).
 */
package com.cyrabex.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Keeps the screen in front (the last Activity or Fragment created) and shows debug toasts when
 * initialised in debug mode.
 */
public class LasseTools {

    private static LasseTools instance;

    private boolean debug;
    /**
     * Typed Object so that both Activities and Fragments fit; callers of getScreen must cast.
     */
    private Object screen;

    public static synchronized LasseTools getInstance() {
        if (instance == null) {
            instance = new LasseTools();
        }
        return instance;
    }

    public void init(Context context, boolean debug) {
        this.debug = debug;
    }

    public void setScreen(Object screen) {
        this.screen = screen;
    }

    public Object getScreen() {
        return screen;
    }

    /**
     * A toast that shows only in debug mode.
     */
    public static void DToast(Context context, String message) {
        if (getInstance().debug) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
