package com.cyrabex.gametools.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for a picture of known proportions: once setHeight(height / width) is given, its
 * height follows its measured width, so the row has the picture's shape before the picture loads.
 */
public class KevinReadImageView extends ImageView {

    private float mRatio = 0;

    public KevinReadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeight(float ratio) {
        mRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width * mRatio));
        }
    }
}
