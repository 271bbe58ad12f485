// Stand-in for the old support library's Toolbar (android.support.v7.widget), which is not in this
// build (it uses androidx). The served Typekit library was built against the old support library:
// its TypekitFactory does `instanceof Toolbar` and calls getChildCount/getChildAt, so without this
// class it throws NoClassDefFoundError at run time. The app never uses this class itself.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the platform Toolbar here, unlike the support library's Toolbar, which extends
 * ViewGroup.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
