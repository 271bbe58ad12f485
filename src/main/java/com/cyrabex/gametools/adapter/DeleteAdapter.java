/*
 * Shows a list of DeleteListVO rows, each with a group name, content, a formatted time and a
 * checkbox. Every checkbox change is copied back into the row's item, so the checked set can be
 * read from listVOs. convertDateFormat shortens times to a clock time for today and to a month and
 * day otherwise.
 */
package com.cyrabex.gametools.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.vo.DeleteListVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DeleteAdapter extends RecyclerView.Adapter<DeleteAdapter.ViewHolder> {

    public HashMap<String, BitmapDrawable> cacheIcon = new HashMap<>();
    public HashMap<String, BitmapDrawable> cacheAppIcon = new HashMap<>();
    /**
     * Rows in display order; their check flags hold the selection state this adapter exposes.
     */
    public ArrayList<DeleteListVO> listVOs = new ArrayList<>();
    private Context context;

    public DeleteAdapter(Context context) {
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView tv1;   //Name;
        TextView tv2;   //Contents;
        TextView tv3;   //Date;
        AppCompatCheckBox chk;

        public ViewHolder(View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.list_layout);
            tv1 = (TextView) view.findViewById(R.id.tv_text1);
            tv2 = (TextView) view.findViewById(R.id.tv_text2);
            tv3 = (TextView) view.findViewById(R.id.tv_time);
            chk = (AppCompatCheckBox) view.findViewById(R.id.chk_delete);

        }
    }


    @Override
    public DeleteAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View Holder를 위한 View 연결 및
        // ViewHolder 연결
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.delete_activity_list_item, null);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // A position outside the list leaves the holder unbound.
        if (position >= 0 && listVOs.size() > position) {
            final DeleteListVO vo = listVOs.get(position);
            viewHolder.tv2.setText(vo.getContent());
            viewHolder.tv3.setText(convertDateFormat(vo.getLongtime()));
            viewHolder.tv1.setText(vo.getGroup());
            final ViewHolder holder = viewHolder;
            // Restored from the item on every bind because holders are recycled; without it a
            // reused checkbox would keep another row's state.
            viewHolder.chk.setChecked(vo.isCheck());
            viewHolder.chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the checkbox's new state into the item at the position captured when
                    // this row was bound.
                    listVOs.get(position).setCheck(holder.chk.isChecked());
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return listVOs.size();
    }

    // 오늘이면 "a hh:mm", 아니면 "MM/dd" 형태로 바꾸어주는 메소드
    private String convertDateFormat(long LongTime) {
        // Zero means no time is stored and shows as an empty string.
        if (LongTime == 0) {
            return "";
        }

        boolean isToday = false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(LongTime);
        int nDay = calendar.get(Calendar.DAY_OF_MONTH);
        int nMonth = calendar.get(Calendar.MONTH) + 1;
        int nYear = calendar.get(Calendar.YEAR);

        Calendar calendar1 = Calendar.getInstance();
        int nDay1 = calendar1.get(Calendar.DAY_OF_MONTH);
        int nMonth1 = calendar1.get(Calendar.MONTH) + 1;
        int nYear1 = calendar1.get(Calendar.YEAR);
        // Today means the same day, month and year in the default time zone, so the same date a
        // year earlier still takes the MM/dd form.
        if (nDay == nDay1 && nMonth == nMonth1 && nYear == nYear1) {
            isToday = true;
        }

        Date date = new Date(LongTime);
        SimpleDateFormat sdf = null;
        if (isToday) {
            // Devices set to Korean get the AM/PM marker in Korean and all others use US
            // formatting, for example 14:05 today gives "PM 02:05".
            switch (Locale.getDefault().getLanguage()) {
                case "ko":
                    sdf = new SimpleDateFormat("a hh:mm", Locale.KOREA);
                    break;
                default:
                    sdf = new SimpleDateFormat("a hh:mm", Locale.US);
                    break;
            }
        } else {
            // Other days show only month and day, for example March 7 gives "03/07".
            sdf = new SimpleDateFormat("MM/dd", Locale.US);
        }
        return sdf.format(date);
    }


}
