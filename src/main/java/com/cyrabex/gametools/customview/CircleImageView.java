/*
 * Clips ImageView drawing to a circle. onSizeChanged rebuilds the clip path whenever the view's
 * size changes, and onDraw applies that path around the normal ImageView drawing.
 */
package com.cyrabex.gametools.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image clipped to a circle (the largest circle fitting the content
 * area inside the padding).
 */
public class CircleImageView extends ImageView {

    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int contentW = w - left - getPaddingRight();
        int contentH = h - top - getPaddingBottom();
        // Reset first, so an old circle does not remain when the new content area is empty.
        mClipPath.reset();
        if (contentW > 0 && contentH > 0) {
            // Example: a 100 by 80 view with 10 padding on every side gives an 80 by 60 content
            // area, centre (50, 40) and radius 30.
            mClipPath.addCircle(left + contentW / 2f, top + contentH / 2f,
                    Math.min(contentW, contentH) / 2f, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is empty before sizing, or when padding leaves no room, and the image is then
        // drawn unclipped.
        if (mClipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Restoring the saved state keeps the clip from affecting anything drawn after onDraw.
        canvas.restoreToCount(save);
    }
}
