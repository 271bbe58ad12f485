/*
 * Builds and shows an AlertDialog holding one EditText inside a padded FrameLayout. The Builder
 * only stores settings. show() creates the views, shows the dialog and then gives each button its
 * own click handler through bind. Each click reads the current text and asks the intercepter
 * first; unless it returns true, the button's listener is called and the dialog dismissed.
 * Cancelling the dialog goes to the cancel listener instead, also with the current text.
 */
package com.cyrabex.gametools.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with one text field. The buttons hand the typed text (a String) to their listeners
 * and close the dialog, unless the intercepter returns true for that button: then nothing happens
 * and the dialog stays open.
 */
public class CInputDialog {

    /**
     * Receives the field's text when its button is clicked and the click is not intercepted.
     */
    public interface ButtonActionListener {
        void onClick(CharSequence text);
    }

    /**
     * Called with the field's text when the dialog is cancelled; button clicks dismiss without
     * calling it.
     */
    public interface OnCancelListener {
        void onCancel(CharSequence text);
    }

    /**
     * Gets DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE and the text; returning true blocks
     * the listener and keeps the dialog open.
     */
    public interface ButtonActionIntercepter {
        boolean onInterceptButtonAction(int which, CharSequence text);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mDefaultText;
        private CharSequence mHint;
        /**
         * Zero, the default, or any negative value leaves the field unlimited.
         */
        private int mMaxWords;
        private CharSequence mPositiveText;
        private ButtonActionListener mPositiveListener;
        private CharSequence mNegativeText;
        private ButtonActionListener mNegativeListener;
        private OnCancelListener mCancelListener;
        private ButtonActionIntercepter mIntercepter;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setInputDefaultText(CharSequence text) {
            mDefaultText = text;
            return this;
        }

        /** The most characters the field takes. */
        public Builder setInputMaxWords(int max) {
            mMaxWords = max;
            return this;
        }

        public Builder setInputHint(CharSequence hint) {
            mHint = hint;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, ButtonActionListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, ButtonActionListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        public Builder interceptButtonAction(ButtonActionIntercepter intercepter) {
            mIntercepter = intercepter;
            return this;
        }

        public AlertDialog show() {
            final EditText input = new EditText(mContext);
            if (mMaxWords > 0) {
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxWords)});
            }
            input.setHint(mHint);
            if (mDefaultText != null) {
                input.setText(mDefaultText);
                // Puts the cursor after the default text.
                input.setSelection(input.length());
            }
            FrameLayout frame = new FrameLayout(mContext);
            // 20dp of side padding and 10dp on top, in pixels; at density 2.0 that is 40px on the
            // sides and 20px on top.
            int pad = Math.round(20 * mContext.getResources().getDisplayMetrics().density);
            frame.setPadding(pad, pad / 2, pad, 0);
            frame.addView(input);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(mTitle)
                    .setView(frame);
            // the buttons' clicks are set after show, so that an intercepted click keeps it open
            if (mPositiveText != null) builder.setPositiveButton(mPositiveText, null);
            if (mNegativeText != null) builder.setNegativeButton(mNegativeText, null);
            // dismiss() does not count as a cancel, so this fires only for real cancels such as
            // the back key.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mCancelListener != null) mCancelListener.onCancel(input.getText().toString());
                }
            });
            // getButton returns the buttons only once the dialog is shown, so binding must come
            // after show.
            final AlertDialog dialog = builder.show();
            bind(dialog, input, DialogInterface.BUTTON_POSITIVE, mPositiveListener);
            bind(dialog, input, DialogInterface.BUTTON_NEGATIVE, mNegativeListener);
            return dialog;
        }

        private void bind(final AlertDialog dialog, final EditText input, final int which, final ButtonActionListener listener) {
            View button = dialog.getButton(which);
            // A button whose text was never set is not created, and its listener is ignored.
            if (button == null) return;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = input.getText().toString();
                    // mIntercepter is read when the button is clicked, not when show ran.
                    if (mIntercepter != null && mIntercepter.onInterceptButtonAction(which, text)) {
                        return;
                    }
                    if (listener != null) listener.onClick(text);
                    // Dismisses even when no listener was set.
                    dialog.dismiss();
                }
            });
        }
    }
}
