// Stand-in for the old support library's ViewCompat (android.support.v4.view), which is not in
// this build (it uses androidx). The served fabprogresscircle library was built against the old
// support library and calls these two static methods, so without this class it throws
// NoClassDefFoundError at run time. They hand on to the platform (elevation exists from API 21).
package android.support.v4.view;

import android.os.Build;
import android.view.View;

public class ViewCompat {

    public static float getElevation(View view) {
        return Build.VERSION.SDK_INT >= 21 ? view.getElevation() : 0f;
    }

    public static void setElevation(View view, float elevation) {
        if (Build.VERSION.SDK_INT >= 21) {
            view.setElevation(elevation);
        }
    }
}
