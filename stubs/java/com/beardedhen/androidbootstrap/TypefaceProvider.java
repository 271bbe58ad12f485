// Stand-in for Android-Bootstrap's icon-font registry (not served here). The stand-in buttons draw
// no icon fonts, so there is nothing to register.
package com.beardedhen.androidbootstrap;

public class TypefaceProvider {

    /**
     * Does nothing here, unlike Android-Bootstrap, which loads its icon fonts.
     */
    public static void registerDefaultIconSets() {
    }
}
