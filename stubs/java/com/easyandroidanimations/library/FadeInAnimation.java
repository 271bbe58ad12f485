// Stand-in for EasyAndroidAnimations (not served here): shows a view by fading it in from
// transparent, through ViewPropertyAnimator.
package com.easyandroidanimations.library;

import android.view.View;

public class FadeInAnimation {

    private final View view;
    private long duration = 500;

    public FadeInAnimation(View view) {
        this.view = view;
    }

    public FadeInAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void animate() {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).start();
    }
}
