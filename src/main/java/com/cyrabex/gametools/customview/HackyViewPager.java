/*
 * Wraps ViewPager's intercept decision in a catch. Any IllegalArgumentException from it becomes
 * "do not intercept", which leaves the gesture with the child; all other behaviour is ViewPager's
 * own.
 */
package com.cyrabex.gametools.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages (PhotoView): a pinch that ends while the pager is intercepting can
 * make ViewPager read a pointer index that no longer exists and throw; such an event is simply
 * not intercepted.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The child view keeps this event, and paging resumes with the next event that
            // intercepts without error.
            return false;
        }
    }
}
