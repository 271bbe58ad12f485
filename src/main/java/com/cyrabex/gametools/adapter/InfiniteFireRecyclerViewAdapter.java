/*
 * Bridges InfiniteFireArray change callbacks to RecyclerView notifications. The constructor
 * registers one listener on the array, and each callback adds indexOffset to the array index
 * before notifying. Header rows therefore keep positions 0 to indexOffset - 1, and footer rows
 * come after the items. Subclasses supply the view holders and the binding.
 */
package com.cyrabex.gametools.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over an InfiniteFireArray, with numHeaders rows before the items and
 * numFooters after them. Item i is at adapter position i + indexOffset; every change of the array
 * is passed on as a change of that position.
 */
public abstract class InfiniteFireRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected InfiniteFireArray<T> snapshots;
    protected int indexOffset;
    private final int numFooters;

    public InfiniteFireRecyclerViewAdapter(InfiniteFireArray<T> snapshots, int numHeaders, int numFooters) {
        this.snapshots = snapshots;
        this.indexOffset = numHeaders;
        this.numFooters = numFooters;

        // Example with one header: an insert at array index 3 notifies position 4, and a move from
        // 0 to 2 notifies 1 to 3. indexOffset is read when each callback fires, so a later change
        // to it shifts every later notification.
        snapshots.setOnChangedListener(new InfiniteFireArray.OnChangedListener() {
            @Override
            public void onInserted(int index) {
                notifyItemInserted(index + indexOffset);
            }

            @Override
            public void onChanged(int index) {
                notifyItemChanged(index + indexOffset);
            }

            @Override
            public void onRemoved(int index) {
                notifyItemRemoved(index + indexOffset);
            }

            @Override
            public void onMoved(int fromIndex, int toIndex) {
                notifyItemMoved(fromIndex + indexOffset, toIndex + indexOffset);
            }
        });
    }

    @Override
    public int getItemCount() {
        // With 1 header, 5 items and 2 footers this returns 8.
        return indexOffset + snapshots.getCount() + numFooters;
    }
}
