/*
 * Renders the fragment's list of Video entries, choosing a day-header layout or a video-row layout
 * for each entry from isSection. The list is held by reference, so changes the fragment makes show
 * up once it notifies. Playing and sharing go out through a FileProvider content Uri with a read
 * grant. Editing passes the raw file Uri string to EditVideoActivity and starts it from the
 * fragment, so the result returns to the fragment under REQUEST_EDIT_VIDEO.
 */
package com.cyrabex.gametools.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.EditVideoActivity;
import com.cyrabex.gametools.fragment.VideosListFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The recorded videos under a header per day. A tap on a video plays it; its buttons share it or
 * open it in EditVideoActivity (the fragment hears when the trimmer closes).
 */
public class VideoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_SECTION = 0;
    private static final int VIEW_VIDEO = 1;
    /**
     * The request code the fragment's onActivityResult must match to recognise a returning edit.
     */
    private static final int REQUEST_EDIT_VIDEO = 1005;

    private final Context mContext;
    private final ArrayList<Video> videos;
    private final VideosListFragment fragment;
    /**
     * Formats day headers with the Korean locale's day and weekday names; it is used only from
     * onBindViewHolder.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy년 M월 d일 (E)", Locale.KOREAN);

    public VideoRecyclerAdapter(Context context, ArrayList<Video> videos, VideosListFragment fragment) {
        this.mContext = context;
        this.videos = videos;
        this.fragment = fragment;
    }

    public boolean isSection(int position) {
        return videos.get(position).isSection();
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type is what onCreateViewHolder receives, so header holders and video
        // holders are never mixed up when recycled.
        return isSection(position) ? VIEW_SECTION : VIEW_VIDEO;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == VIEW_SECTION) {
            return new SectionHolder(inflater.inflate(R.layout.video_list_section, parent, false));
        }
        return new VideoHolder(inflater.inflate(R.layout.video_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Video video = videos.get(position);
        // The holder's class, not the Video, picks the branch. The two agree because
        // getItemViewType chose the layout from the same entry.
        if (holder instanceof SectionHolder) {
            ((SectionHolder) holder).date.setText(dayFormat.format(video.getLastModified()));
            return;
        }
        VideoHolder row = (VideoHolder) holder;
        row.name.setText(video.getFileName());
        if (video.getThumbnail() != null) {
            row.thumbnail.setImageBitmap(video.getThumbnail());
        } else {
            // An explicit placeholder, so a recycled row does not show another video's thumbnail.
            row.thumbnail.setImageResource(R.drawable.loading_image);
        }
        // Listeners are replaced on every bind and capture this position's Video, so a recycled
        // row always acts on the video it now shows.
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(shareable(video), "video/*");
                // Without the read grant, the receiving player could not open the content Uri.
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(open);
            }
        });
        row.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM, shareable(video));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser lets the user pick the target app each time instead of using a
                // stored default.
                mContext.startActivity(Intent.createChooser(share, "공유하기"));
            }
        });
        row.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent edit = new Intent(mContext, EditVideoActivity.class);
                edit.putExtra("edit_video", video.getFile().toString());
                // Started through the fragment rather than mContext, so the result comes back to
                // the fragment's onActivityResult.
                fragment.startActivityForResult(edit, REQUEST_EDIT_VIDEO);
            }
        });
    }

    /**
     * Other apps get the file through the app's FileProvider (a file:// Uri may not leave the app).
     */
    private Uri shareable(Video video) {
        // The authority must match the provider declared for the app. getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider",
                new File(video.getFile().getPath()));
    }

    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView date;

        SectionHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;
        final View share;
        final View edit;

        VideoHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            share = itemView.findViewById(R.id.bt_share);
            edit = itemView.findViewById(R.id.bt_edit);
        }
    }
}
