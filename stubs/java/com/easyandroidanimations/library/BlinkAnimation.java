// Stand-in for EasyAndroidAnimations (not served here): blinks a view a number of times (alpha
// down to 0 and back) over the whole duration, through ObjectAnimator.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class BlinkAnimation {

    private final View view;
    private int numOfBlinks = 2;
    private long duration = 500;

    public BlinkAnimation(View view) {
        this.view = view;
    }

    public BlinkAnimation setNumOfBlinks(int numOfBlinks) {
        this.numOfBlinks = numOfBlinks;
        return this;
    }

    public BlinkAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void animate() {
        if (view == null) {
            return;
        }
        int blinks = Math.max(1, numOfBlinks);
        ObjectAnimator blink = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f, 1f);
        blink.setDuration(duration / blinks);
        blink.setRepeatCount(blinks - 1);
        blink.setRepeatMode(ValueAnimator.RESTART);
        blink.start();
    }
}
