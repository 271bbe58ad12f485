// Stand-in for the FloatingView library (not served here): puts a view over other apps as a
// WindowManager overlay that the user can drag. While it is dragged a trash target shows at the
// bottom of the screen; dropping the view there removes it and tells the listener. A tap without
// movement still reaches the view's own OnClickListener.
package jp.co.recruit.lifestyle.android.floatingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FloatingViewManager {

    public static final int DISPLAY_MODE_SHOW_ALWAYS = 1;
    public static final int DISPLAY_MODE_HIDE_ALWAYS = 2;
    /** Accepted, but full-screen apps are not detected here: the view stays shown. */
    public static final int DISPLAY_MODE_HIDE_FULLSCREEN = 3;

    /** Kept in Options.shape; the look of the floating view is the caller's own view. */
    public static final int SHAPE_CIRCLE = 1;
    public static final int SHAPE_RECTANGLE = 2;

    /** On release the view goes to the nearer side edge. */
    public static final int MOVE_DIRECTION_DEFAULT = 0;
    public static final int MOVE_DIRECTION_LEFT = 1;
    public static final int MOVE_DIRECTION_RIGHT = 2;
    /** 3 (set as a number by the app for "Fix"): the view stays where it was dropped. */
    private static final int MOVE_DIRECTION_NONE = 3;
    public static final int MOVE_DIRECTION_NEAREST = 4;
    /** On release the view goes to the edge it was last moving towards. */
    public static final int MOVE_DIRECTION_THROWN = 5;

    public static class Options {
        /**
         * The library declares the shape constants and Options.shape as float values; here they
         * are ints, and the shape changes nothing.
         */
        public int shape = SHAPE_CIRCLE;
        /** How far (px) a view resting on a side edge may hang over it. */
        public int overMargin = 0;
        public int moveDirection = MOVE_DIRECTION_DEFAULT;
        /** Slide to the edge on release (true) or jump there (false). */
        public boolean usePhysics = true;
        /** Start position of the window, from the top left of the screen, in px. */
        public int floatingViewX = 0;
        public int floatingViewY = 0;
        /** Accepted; the view appears at its start position without an entry animation. */
        public boolean animateInitialMove = true;
    }

    private final Context mContext;
    private final FloatingViewListener mListener;
    private final WindowManager mWindowManager;
    private final List<FloatingLayout> mFloatingLayouts = new ArrayList<>();

    private int mFixedTrashIcon;
    private int mActionTrashIcon;
    private int mDisplayMode = DISPLAY_MODE_SHOW_ALWAYS;

    private ImageView mTrashView;
    private WindowManager.LayoutParams mTrashParams;
    private boolean mTrashShown;
    private boolean mTrashActive;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        mContext = context;
        mListener = listener;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setFixedTrashIconImage(int resId) {
        mFixedTrashIcon = resId;
    }

    public void setActionTrashIconImage(int resId) {
        mActionTrashIcon = resId;
    }

    public void setDisplayMode(int displayMode) {
        mDisplayMode = displayMode;
        for (FloatingLayout layout : mFloatingLayouts) {
            layout.setVisibility(displayMode == DISPLAY_MODE_HIDE_ALWAYS ? View.GONE : View.VISIBLE);
        }
    }

    public void addViewToWindow(View view, Options options) {
        if (options == null) {
            options = new Options();
        }
        FloatingLayout layout = new FloatingLayout(mContext, options);
        layout.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setVisibility(mDisplayMode == DISPLAY_MODE_HIDE_ALWAYS ? View.GONE : View.VISIBLE);
        mWindowManager.addView(layout, layout.mParams);
        mFloatingLayouts.add(layout);
    }

    public void removeAllViewToWindow() {
        hideTrash();
        for (FloatingLayout layout : new ArrayList<>(mFloatingLayouts)) {
            removeLayout(layout);
        }
    }

    private void removeLayout(FloatingLayout layout) {
        if (layout.mSnapAnimator != null) {
            layout.mSnapAnimator.cancel();
        }
        if (mFloatingLayouts.remove(layout)) {
            mWindowManager.removeViewImmediate(layout);
        }
    }

    private static int overlayType() {
        if (Build.VERSION.SDK_INT >= 26) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    private DisplayMetrics screen() {
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    // ---- trash target ----

    private int trashSize() {
        return (int) (64 * mContext.getResources().getDisplayMetrics().density);
    }

    private int trashBottomMargin() {
        return (int) (32 * mContext.getResources().getDisplayMetrics().density);
    }

    private void showTrash() {
        if (mTrashShown) {
            return;
        }
        if (mTrashView == null) {
            mTrashView = new ImageView(mContext);
            mTrashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (mFixedTrashIcon == 0) {
                mTrashView.setBackgroundColor(Color.DKGRAY);
            }
            int size = trashSize();
            mTrashParams = new WindowManager.LayoutParams(size, size, overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            mTrashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mTrashParams.y = trashBottomMargin();
        }
        mTrashActive = false;
        if (mFixedTrashIcon != 0) {
            mTrashView.setImageResource(mFixedTrashIcon);
        }
        // The trash simply appears here, and hideTrash simply removes it. The library animates the
        // trash in and out and enlarges the action icon while the view is over it.
        mWindowManager.addView(mTrashView, mTrashParams);
        mTrashShown = true;
    }

    private void hideTrash() {
        if (mTrashShown) {
            mWindowManager.removeViewImmediate(mTrashView);
            mTrashShown = false;
        }
    }

    /** True when the screen point (the finger) is over the trash target, with some slack around it. */
    private boolean isOverTrash(float rawX, float rawY) {
        // Only the finger point is tested here. The library instead checks whether the floating
        // view's rectangle meets the trash view's rectangle.
        DisplayMetrics metrics = screen();
        int size = trashSize();
        float centerX = metrics.widthPixels / 2f;
        float centerY = metrics.heightPixels - trashBottomMargin() - size / 2f;
        return Math.abs(rawX - centerX) <= size && Math.abs(rawY - centerY) <= size;
    }

    private void updateTrash(float rawX, float rawY) {
        boolean active = isOverTrash(rawX, rawY);
        if (active != mTrashActive && mTrashView != null) {
            mTrashActive = active;
            int icon = active && mActionTrashIcon != 0 ? mActionTrashIcon : mFixedTrashIcon;
            if (icon != 0) {
                mTrashView.setImageResource(icon);
            }
        }
    }

    // ---- the window holding the caller's view ----

    private class FloatingLayout extends FrameLayout {

        final Options mOptions;
        final WindowManager.LayoutParams mParams;
        final int mTouchSlop;
        ValueAnimator mSnapAnimator;

        private float mDownRawX, mDownRawY, mLastRawX;
        private int mStartX, mStartY;
        private float mLastDx;
        private boolean mDragging;

        FloatingLayout(Context context, Options options) {
            super(context);
            mOptions = options;
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            mParams.x = options.floatingViewX;
            mParams.y = options.floatingViewY;
        }

        // Taps go on to the caller's view (its OnClickListener); once the finger has moved past the
        // touch slop the touch becomes a drag and is taken here.
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return track(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            track(event);
            return true;
        }

        private boolean track(MotionEvent event) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (mSnapAnimator != null) {
                        mSnapAnimator.cancel();
                    }
                    mDownRawX = rawX;
                    mDownRawY = rawY;
                    mLastRawX = rawX;
                    mLastDx = 0;
                    mStartX = mParams.x;
                    mStartY = mParams.y;
                    mDragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!mDragging && Math.hypot(rawX - mDownRawX, rawY - mDownRawY) > mTouchSlop) {
                        mDragging = true;
                        showTrash();
                    }
                    if (mDragging) {
                        mParams.x = mStartX + (int) (rawX - mDownRawX);
                        mParams.y = mStartY + (int) (rawY - mDownRawY);
                        mWindowManager.updateViewLayout(this, mParams);
                        updateTrash(rawX, rawY);
                        if (rawX != mLastRawX) {
                            mLastDx = rawX - mLastRawX;
                        }
                        mLastRawX = rawX;
                    }
                    return mDragging;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!mDragging) {
                        return false;
                    }
                    mDragging = false;
                    boolean onTrash = event.getActionMasked() == MotionEvent.ACTION_UP
                            && isOverTrash(rawX, rawY);
                    hideTrash();
                    if (onTrash) {
                        removeLayout(this);
                        if (mListener != null) {
                            mListener.onTouchFinished(true, mParams.x, mParams.y);
                            mListener.onFinishFloatingView();
                        }
                    } else {
                        settle();
                    }
                    return true;
                default:
                    return mDragging;
            }
        }

        /** Moves the view to where its move direction puts it and reports the resting position. */
        private void settle() {
            DisplayMetrics metrics = screen();
            int leftEdge = -mOptions.overMargin;
            int rightEdge = metrics.widthPixels - getWidth() + mOptions.overMargin;
            boolean nearerLeft = mParams.x + getWidth() / 2 < metrics.widthPixels / 2;

            int targetX;
            switch (mOptions.moveDirection) {
                case MOVE_DIRECTION_LEFT:
                    targetX = leftEdge;
                    break;
                case MOVE_DIRECTION_RIGHT:
                    targetX = rightEdge;
                    break;
                case MOVE_DIRECTION_NONE:
                    targetX = Math.max(leftEdge, Math.min(mParams.x, rightEdge));
                    break;
                case MOVE_DIRECTION_THROWN:
                    if (mLastDx != 0) {
                        targetX = mLastDx < 0 ? leftEdge : rightEdge;
                    } else {
                        targetX = nearerLeft ? leftEdge : rightEdge;
                    }
                    break;
                default:
                    targetX = nearerLeft ? leftEdge : rightEdge;
                    break;
            }
            mParams.y = Math.max(0, Math.min(mParams.y, metrics.heightPixels - getHeight()));

            // usePhysics only chooses between a fixed 200 ms slide and a jump. The library's
            // physics-based fling and spring motion is not imitated, so the speed of the throw
            // never affects the slide.
            if (mOptions.usePhysics && targetX != mParams.x) {
                mSnapAnimator = ValueAnimator.ofInt(mParams.x, targetX);
                mSnapAnimator.setDuration(200);
                mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (mFloatingLayouts.contains(FloatingLayout.this)) {
                            mParams.x = (Integer) animation.getAnimatedValue();
                            mWindowManager.updateViewLayout(FloatingLayout.this, mParams);
                        }
                    }
                });
                mSnapAnimator.start();
            } else {
                mParams.x = targetX;
                mWindowManager.updateViewLayout(this, mParams);
            }
            if (mListener != null) {
                mListener.onTouchFinished(false, targetX, mParams.y);
            }
        }
    }
}
