/*
 * Subclasses BottomSheetBehavior without overriding anything.
 */
package com.cyrabex.gametools.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom sheets' behavior, named by the layouts' app:layout_behavior and reached through
 * BottomSheetBehavior.from.
 */
public class MyBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * The (Context, AttributeSet) signature must stay, since a behavior named in XML is created by
     * reflection through it.
     */
    public MyBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
