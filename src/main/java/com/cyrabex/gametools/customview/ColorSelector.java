/*
 * Builds a colour-picking dialog on demand. show() creates a four-column grid and fills it with
 * one swatch per COLORS entry plus a labelled transparent swatch. Each swatch closes the dialog,
 * saves the matching text style and calls the listener. The grid's background is the current
 * colour, set by the constructor or setColorBackground, and that colour also decides the outline
 * and label colour of every swatch. Each call to show() builds a fresh dialog.
 */
package com.cyrabex.gametools.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrabex.gametools.R;

/**
 * Colour picker dialog for the message windows: a grid of colours plus a "transparent" choice,
 * shown on the colour currently in use. A colour tap stores the text style that reads on it
 * ("textColor": 0 dark text on a light colour, 1 light text on a dark one) and hands the colour
 * to the listener; -1 means transparent. The reset button hands over a cancel instead.
 */
public class ColorSelector {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);

        void onColorCanceled();
    }

    /** Transparent, as the listener receives it. */
    private static final int TRANSPARENT = -1;

    private static final String[] COLORS = {
            "#ebebeb", "#ffffff", "#fff59d", "#ffcc80", "#ef9a9a", "#f48fb1",
            "#ce93d8", "#90caf9", "#80deea", "#a5d6a7", "#795548", "#607d8b",
            "#3f51b5", "#1b5e20", "#b71c1c", "#212121"};

    private final Context mContext;
    private final OnColorSelectedListener mListener;
    /**
     * The current colour is read only in show(), so a setColorBackground call takes effect on the
     * next show().
     */
    private int mBackground;

    public ColorSelector(Context context, int color, OnColorSelectedListener listener) {
        mContext = context;
        mBackground = color;
        mListener = listener;
    }

    public void setColorBackground(int color) {
        mBackground = color;
    }

    public void show() {
        final GridLayout grid = new GridLayout(mContext);
        grid.setColumnCount(4);
        int pad = dp(12);
        grid.setPadding(pad, pad, pad, pad);
        grid.setBackgroundColor(mBackground);

        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.app_settings_color)
                .setView(grid)
                .setNegativeButton("초기화", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Reset leaves the stored textColor untouched; only a swatch tap writes
                        // it.
                        mListener.onColorCanceled();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .create();

        for (String value : COLORS) {
            // 16 colours plus the transparent swatch make 17 cells: four full rows and one cell in
            // a fifth.
            grid.addView(swatch(dialog, Color.parseColor(value), ""));
        }
        grid.addView(swatch(dialog, TRANSPARENT, "투명"));
        dialog.show();
    }

    private View swatch(final AlertDialog dialog, final int color, String label) {
        TextView swatch = new TextView(mContext);
        // outline and label in a colour that stands out from the grid's, so every swatch shows
        int ink = isDark(mBackground) ? Color.WHITE : Color.DKGRAY;
        swatch.setText(label);
        swatch.setTextColor(ink);
        swatch.setGravity(Gravity.CENTER);
        // -1 is both white and transparent: the labelled swatch is the transparent one
        swatch.setBackground(outlined(label.isEmpty() ? color : Color.TRANSPARENT, ink));
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = dp(48);
        params.height = dp(48);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        swatch.setLayoutParams(params);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Written with commit before the listener runs, so the value is already stored
                // when onColorSelected is called.
                PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit()
                        .putInt("textColor", isDark(color) ? 1 : 0).commit();
                mListener.onColorSelected(color);
            }
        });
        return swatch;
    }

    /** The swatch's colour inside a thin outline. */
    private Drawable outlined(int color, int ink) {
        final Paint outline = new Paint();
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(dp(1));
        outline.setColor(ink);
        return new ColorDrawable(color) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                RectF edge = new RectF(getBounds());
                // Inset by half the stroke so the whole 1dp line falls inside the swatch bounds
                // instead of half of it being cut off.
                edge.inset(outline.getStrokeWidth() / 2, outline.getStrokeWidth() / 2);
                canvas.drawRect(edge, outline);
            }
        };
    }

    /** Perceived brightness under half: light text reads better on it. */
    private static boolean isDark(int color) {
        // The weights sum to 1000, so 128000 is 128 of 255 on that scale. #795548 gives 121*299 +
        // 85*587 + 72*114 = 94282, which is dark; #ffcc80 gives 76245 + 119748 + 14592 = 210585,
        // which is light.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }

    private int dp(int dp) {
        // The int cast rounds down: at density 1.5, 1dp becomes 1 px and 12dp becomes 18 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }
}
