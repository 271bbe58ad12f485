/*
 * Binds conversation-group rows from listVOs to main_list_item views, looking up icons in the two
 * public caches at bind time. Nothing here changes the list or the caches or calls notify, so
 * whoever fills them must notify the adapter afterwards for rows to update. Every bind sets each
 * view in both branches because holders are recycled across rows. isNewMessage is a one-shot flag
 * that the bind of position 0 reads and clears.
 */
package com.cyrabex.gametools.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.customview.CircleImageView;
import com.cyrabex.gametools.models.GroupListVO;
import com.cyrabex.gametools.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The conversation-group rows of the message list. The fragment fills listVOs and the icon caches
 * (contact icon by title + package, app icon by package) and notifies the adapter itself. Each row
 * slides to show its delete and block options; bt_alarm shows and toggles the block state.
 */
public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder> {

    /**
     * Read by position in onBindViewHolder and getItemCount, so it must hold the same entries the
     * adapter was last notified about.
     */
    public ArrayList<GroupListVO> listVOs = new ArrayList<>();
    /**
     * Keyed by title followed directly by package name: title "Team" in package "a.b" gives the
     * key "Teama.b". A missing key falls back to the app icon.
     */
    public HashMap<String, Drawable> cacheIcon = new HashMap<>();
    /**
     * Keyed by package name alone; its icon is both the small app badge and the fallback for the
     * main icon.
     */
    public HashMap<String, Drawable> cacheAppIcon = new HashMap<>();
    /**
     * Set when a message has just come in live: the top row then fades in once.
     */
    public boolean isNewMessage = false;
    private Context context;

    public MainAdapter(Context context) {
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView icon;
        ImageView appIcon;
        TextView tvGroup, tvContent, tvTime, tvCount, btAlarm, btRefuse;

        public ViewHolder(View view) {
            super(view);
            icon = (CircleImageView) view.findViewById(R.id.iv_image2);
            appIcon = (ImageView) view.findViewById(R.id.tv_app);
            tvGroup = (TextView) view.findViewById(R.id.tv_text1);
            tvContent = (TextView) view.findViewById(R.id.tv_text2);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvCount = (TextView) view.findViewById(R.id.tv_count);
            btAlarm = (TextView) view.findViewById(R.id.bt_alarm);
            btRefuse = (TextView) view.findViewById(R.id.bt_refuse);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GroupListVO vo = listVOs.get(position);
        Drawable icon = cacheIcon.get(vo.getTitle() + vo.getPackageName());
        Drawable appIcon = cacheAppIcon.get(vo.getPackageName());
        // When neither cache has an entry, the main icon is set to null and shows nothing, which
        // also clears an icon left over from a recycled row.
        holder.icon.setImageDrawable(icon != null ? icon : appIcon);
        holder.appIcon.setImageDrawable(appIcon);
        // Group "Team" with 3 people shows "Team (3)"; a count of 1 or 0 shows just the name.
        if (vo.getPeopleCount() > 1) {
            holder.tvGroup.setText(vo.getGroup() + " (" + vo.getPeopleCount() + ")");
        } else {
            holder.tvGroup.setText(vo.getGroup());
        }
        holder.tvContent.setText(vo.getContent());
        holder.tvTime.setText(TimeUtil.convertDateFormatNoWrap(vo.getLongtime()));
        if (vo.getUnread() > 0) {
            // String.valueOf is needed here, because setText(int) would look the number up as a
            // string resource id.
            holder.tvCount.setText(String.valueOf(vo.getUnread()));
            holder.tvCount.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a recycled row does not keep another row's badge.
            holder.tvCount.setVisibility(View.GONE);
        }
        // The label, its colour and the second button's text are set in both branches, so a
        // recycled row never shows the other state.
        if (vo.isBlocked()) {
            holder.btAlarm.setText("수신거부");
            holder.btAlarm.setTextColor(Color.parseColor("#E53935"));
            holder.btRefuse.setText("수신허용");
        } else {
            holder.btAlarm.setText("수신중");
            holder.btAlarm.setTextColor(Color.parseColor("#757575"));
            holder.btRefuse.setText("수신거부");
        }
        // Cleared before animating, so only the first bind of position 0 after a new message fades
        // in; later rebinds of that row appear at once.
        if (isNewMessage && position == 0) {
            isNewMessage = false;
            holder.itemView.setAlpha(0f);
            holder.itemView.animate().alpha(1f).setDuration(300).start();
        }
    }

    @Override
    public int getItemCount() {
        return listVOs.size();
    }
}
