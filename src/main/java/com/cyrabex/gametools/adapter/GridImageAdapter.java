/*
 * Shows the list's entries as picture tiles, plus one add tile at index list.size() while the list
 * is shorter than selectMax. The add tile calls the add listener; a picture tile reports its
 * adapter position to the item listener. Captions live in a separate map keyed by position, and
 * nothing here shifts them when images are removed or reordered.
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
import com.bumptech.glide.request.RequestOptions;
import com.cyrabex.gametools.R;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The picked images of a new post as tiles, each with its caption, followed by an "add" tile while
 * fewer than selectMax are picked. Captions are kept by the image's position in the list.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {
    private static final int TYPE_ADD = 1;
    private static final int TYPE_PICTURE = 2;

    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    private final Context mContext;
    private final onAddPicClickListener mOnAddPicClickListener;
    private OnItemClickListener mItemClickListener;
    /**
     * Set by reference, since setList does not copy it: later changes by the caller show after a
     * notify call.
     */
    private List<LocalMedia> list = new ArrayList<>();
    /**
     * With a limit of 9, three picked images give four tiles; nine give nine, with no add tile.
     */
    private int selectMax = 9;
    /**
     * Keyed by image index, not by media. Removing image 2 leaves the caption of the old image 3
     * under key 3 until the caller moves it.
     */
    private final HashMap<Integer, String> mTexts = new HashMap<>();

    public GridImageAdapter(Context context, onAddPicClickListener listener) {
        mContext = context;
        mOnAddPicClickListener = listener;
    }

    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public String getText(int position) {
        return mTexts.get(position);
    }

    public void setText(int position, String text) {
        mTexts.put(position, text);
    }

    public void removeText(int position) {
        // Only drops the key; the captions of later images keep their old positions.
        mTexts.remove(position);
    }

    /** The captions by image position (0-based). */
    public HashMap<Integer, String> getHash() {
        return mTexts;
    }

    /** The tile layout: an ImageView iv_image and a TextView tv_caption. */
    protected int getItemLayout() {
        return R.layout.item_grid_image;
    }

    @Override
    public int getItemCount() {
        // Example: with 3 of 9 picked, the count is 4 and position 3 is the add tile.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // position equals list.size() only when the add tile exists, because once the list is full
        // getItemCount stops before that index.
        return position == list.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            // Clears any picture a recycled holder may still show.
            holder.image.setImageDrawable(null);
            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setText("+ 사진 추가");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnAddPicClickListener.onAddPicClick();
                }
            });
            return;
        }
        Glide.with(mContext).load(list.get(position).getPath())
                .apply(new RequestOptions().centerCrop())
                .into(holder.image);
        String text = mTexts.get(position);
        // Hidden when no caption is set, so a recycled tile shows no stale text.
        holder.caption.setVisibility(text == null ? View.GONE : View.VISIBLE);
        holder.caption.setText(text);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // Reads the position at click time; the position bound earlier may be outdated
                    // after inserts or removals.
                    mItemClickListener.onItemClick(holder.getAdapterPosition(), v);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView caption;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_image);
            caption = view.findViewById(R.id.tv_caption);
        }
    }
}
