/*
 * Makes an image view's height its measured width times a ratio; setHeight stores the ratio and
 * requests layout, and onMeasure applies it on the next pass.
 */
package com.cyrabex.gametools.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose height follows its width by a given ratio (height / width of the image),
 * so a chat image keeps its shape before it has loaded.
 */
public class KevinReadImageView extends ImageView {

    private float ratio = 0f;

    public KevinReadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeight(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // At or below 0, as by default, the normal measurement stands; width 300 with ratio 0.75
        // gives 225, truncated by the int cast.
        if (ratio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width * ratio));
        }
    }
}
