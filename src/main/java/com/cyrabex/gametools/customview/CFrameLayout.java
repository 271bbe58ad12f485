/*
 * Root view for overlay windows that turns the BACK key into a callback. dispatchKeyEvent sees
 * every key event headed for the layout's children. With a listener set, BACK is consumed here;
 * without one, all keys take the normal path.
 */
package com.cyrabex.gametools.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout for overlay windows: a window added by a service has no Activity to receive the
 * BACK key, so this root view catches it and hands it to a listener.
 */
public class CFrameLayout extends FrameLayout {

    public interface MyKeyEventCallbackListener {
        void onKeyEvent(KeyEvent event);
    }

    private MyKeyEventCallbackListener mListener;

    public CFrameLayout(Context context) {
        super(context);
    }

    public CFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyKeyEventCallbackListener(MyKeyEventCallbackListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mListener != null) {
            // Down and repeats are consumed too; the listener hears one press, on release.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                mListener.onKeyEvent(event);
            }
            return true;
        }
        // Every other key, and BACK when no listener is set, goes through FrameLayout's normal
        // dispatch.
        return super.dispatchKeyEvent(event);
    }
}
