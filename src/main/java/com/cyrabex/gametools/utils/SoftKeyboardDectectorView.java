/*
 * Reacts only to its own size changes: onSizeChanged compares the old and new height against a
 * fifth of the display height and calls the matching listener, if one is set.
 */
package com.cyrabex.gametools.utils;

import android.app.Activity;
import android.view.View;

/**
 * A full-size view laid over the content. With the window resized for the soft keyboard, a large
 * drop in its height means the keyboard opened and a large rise that it closed.
 */
public class SoftKeyboardDectectorView extends View {

    public interface OnShownKeyboardListener {
        void onShowSoftKeyboard();
    }

    public interface OnHiddenKeyboardListener {
        void onHiddenSoftKeyboard();
    }

    private OnShownKeyboardListener onShownKeyboard;
    private OnHiddenKeyboardListener onHiddenKeyboard;

    public SoftKeyboardDectectorView(Activity activity) {
        super(activity);
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        onShownKeyboard = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        onHiddenKeyboard = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A keyboard takes more than a fifth of the screen; smaller changes are other resizes.
        int threshold = getResources().getDisplayMetrics().heightPixels / 5;
        // The first layout (oldh 0) and any change of width, as on rotation, are ignored, so only
        // a vertical resize at the same width can count.
        if (oldh == 0 || w != oldw) {
            return;
        }
        // E.g. on a 2000-pixel-high display the threshold is 400: a height going from 1800 to 1100
        // reports shown, 1100 to 1800 hidden, and 1800 to 1700 nothing.
        if (oldh - h > threshold && onShownKeyboard != null) {
            onShownKeyboard.onShowSoftKeyboard();
        } else if (h - oldh > threshold && onHiddenKeyboard != null) {
            onHiddenKeyboard.onHiddenSoftKeyboard();
        }
    }
}
