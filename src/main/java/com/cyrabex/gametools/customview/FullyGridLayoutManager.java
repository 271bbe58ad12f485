/*
 * Adds no behaviour to GridLayoutManager, so any change to how it measures or lays out would
 * belong in an override here.
 */
package com.cyrabex.gametools.customview;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid that takes the height of all its rows when its RecyclerView is wrap_content (inside a
 * scrolling form). GridLayoutManager measures that way itself (auto-measure), so nothing more is
 * needed here.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    /**
     * spanCount is the number of columns when orientation is VERTICAL, and the number of rows when
     * it is HORIZONTAL.
     */
    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
