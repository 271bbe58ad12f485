/*
 * Shows the caller's list of Group records, one paid_app_item row each. Text fields are set
 * directly, and Glide loads the icon from the Group's image source. The adapter never changes
 * listVOs, so the caller must notify it after editing the list.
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
import com.cyrabex.gametools.models.Group;

import java.util.ArrayList;

/**
 * One row per paid item: its number, icon, name, date and price. The caller fills listVOs and
 * notifies the adapter itself.
 */
public class MyPaidAdapter extends RecyclerView.Adapter<MyPaidAdapter.PaidViewHolder> {

    public ArrayList<Group> listVOs = new ArrayList<>();
    private Context context;

    public MyPaidAdapter(Context context) {
        this.context = context;
    }

    @Override
    public PaidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.paid_app_item, parent, false);
        return new PaidViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PaidViewHolder holder, int position) {
        Group group = listVOs.get(position);
        // String.valueOf keeps setText from treating the index as a string resource id.
        holder.tvIndex.setText(String.valueOf(group.getIndex()));
        holder.tvName.setText(group.getName());
        holder.tvDate.setText(group.getDate());
        holder.tvPrice.setText(group.getPrice());
        // Glide loads asynchronously and replaces any earlier request on the same ImageView, so a
        // recycled row does not end up showing a previous row's icon.
        Glide.with(context).load(group.getImg()).into(holder.ivIcon);
    }

    @Override
    public int getItemCount() {
        return listVOs.size();
    }

    /**
     * Caches the row's views once per inflated layout, so binding does not search the view tree
     * again.
     */
    static class PaidViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex, tvName, tvDate, tvPrice;
        ImageView ivIcon;

        PaidViewHolder(View v) {
            super(v);
            tvIndex = v.findViewById(R.id.tv_index);
            ivIcon = v.findViewById(R.id.iv_icon);
            tvName = v.findViewById(R.id.tv_name);
            tvDate = v.findViewById(R.id.tv_date);
            tvPrice = v.findViewById(R.id.tv_price);
        }
    }
}
