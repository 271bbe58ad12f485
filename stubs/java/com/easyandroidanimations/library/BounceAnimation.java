// Stand-in for EasyAndroidAnimations (not served here): bounces a view up and back down a number
// of times over the whole duration, through ObjectAnimator.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class BounceAnimation {

    private final View view;
    private int numOfBounces = 2;
    private long duration = 500;

    public BounceAnimation(View view) {
        this.view = view;
    }

    public BounceAnimation setNumOfBounces(int numOfBounces) {
        this.numOfBounces = numOfBounces;
        return this;
    }

    public BounceAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void animate() {
        if (view == null) {
            return;
        }
        int bounces = Math.max(1, numOfBounces);
        float height = 8 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator bounce = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -height, 0f);
        bounce.setDuration(duration / bounces);
        bounce.setRepeatCount(bounces - 1);
        bounce.setRepeatMode(ValueAnimator.RESTART);
        bounce.start();
    }
}
