/*
 * Changes only the tile layout. Counting, the add tile and caption keeping are inherited, so the
 * layout needs the same iv_image and tv_caption ids.
 */
package com.cyrabex.gametools.adapter;

import android.content.Context;

import com.cyrabex.gametools.R;

/**
 * GridImageAdapter for a one-column list: each picked image full width with its caption below.
 */
public class GridImageAdapter2 extends GridImageAdapter {

    public GridImageAdapter2(Context context, onAddPicClickListener listener) {
        super(context, listener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_grid_image2;
    }
}
