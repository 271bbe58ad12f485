// Stand-in for the BoomMenu library (not served here): colour and size helpers used by the app.
package com.nightonke.boommenu;

import android.content.res.Resources;
import android.graphics.Color;

public final class Util {
    private static final Util INSTANCE = new Util();

    private Util() {
    }

    public static Util getInstance() {
        return INSTANCE;
    }

    /** The colour a little darker, for the pressed state. */
    public int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.85f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
