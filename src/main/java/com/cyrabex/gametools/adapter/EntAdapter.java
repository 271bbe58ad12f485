/*
 * Holds a growing list of feed items: addListItem appends a page, and onBindViewHolder fills one
 * card from it, loading the cover image through Glide. The adapter never notifies itself, so a
 * caller that appends a page must also call a notify method before the new rows appear.
 */
package com.cyrabex.gametools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.models.EntListData;

import java.util.ArrayList;

/**
 * The items of a topic feed, one card each (cover image, title, description), page after page.
 * A page without data (a failed answer has no body) adds nothing.
 */
public class EntAdapter extends RecyclerView.Adapter<EntAdapter.EntViewHolder> {

    private final ArrayList<EntListData.Datum> items = new ArrayList<>();
    /**
     * Passed to Glide, so image loads are tied to this context's lifecycle.
     */
    private Context context;

    public EntAdapter(Context context, EntListData data) {
        this.context = context;
        addListItem(data);
    }

    public void addListItem(EntListData data) {
        // A null page, or a page whose data list is null, is skipped. Appending a failed response
        // therefore leaves the list and its count unchanged.
        if (data != null && data.getData() != null) {
            items.addAll(data.getData());
        }
    }

    @Override
    public EntViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ent_list_item, parent, false);
        return new EntViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EntViewHolder holder, int position) {
        // Positions range over items only, since getItemCount returns its size.
        EntListData.Datum item = items.get(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvDescription.setText(item.getDescription());
        Glide.with(context).load(item.getCoverImage()).into(holder.ivCover);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the three views once per inflated card, so binding does no lookups.
     */
    static class EntViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvTitle, tvDescription;

        EntViewHolder(View v) {
            super(v);
            ivCover = v.findViewById(R.id.iv_cover);
            tvTitle = v.findViewById(R.id.tv_title);
            tvDescription = v.findViewById(R.id.tv_description);
        }
    }
}
