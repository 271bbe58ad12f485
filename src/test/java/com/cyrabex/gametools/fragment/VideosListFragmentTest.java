/*
 * Tests VideoActivity's list of recordings kept in a screenrecorder folder on external storage.
 * Empty files are created with chosen modification times, and the list is reloaded through the
 * first options-menu item. The assertions check that only .mp4 files are listed, newest first,
 * under one header per day. row creates and binds a fresh view holder for a position, returning a
 * video's name or a header's text marked with "# ". The last video row's play, share and edit
 * buttons are then checked through the intents they start.
 */
package com.cyrabex.gametools.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.activity.EditVideoActivity;
import com.cyrabex.gametools.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VideosListFragmentTest {

    /**
     * Creates an empty file and sets its last-modified time to the given day and hour at minute 0.
     * The list orders and groups files by that time, and Calendar.getInstance uses the default
     * time zone, so day boundaries follow it.
     */
    private static File record(File dir, String name, int day, int hour) throws IOException {
        File file = new File(dir, name);
        new FileOutputStream(file).close();
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MAY, day, hour, 0, 0);
        file.setLastModified(when.getTimeInMillis());
        return file;
    }

    private static String row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder directly reads any position without depending on layout or
        // scrolling.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        View name = holder.itemView.findViewById(R.id.tv_name);
        // Video rows contain tv_name. Header rows are a bare TextView, so the item view itself is
        // read.
        return name != null ? ((TextView) name).getText().toString() : "# " + ((TextView) holder.itemView).getText();
    }

    @Test
    public void theRecordedVideosAreListedNewestFirstUnderDayHeaders() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "screenrecorder");
        dir.mkdirs();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        TextView empty = activity.findViewById(R.id.message_tv);
        // The folder is empty when the activity starts, so the empty message shows. Files added
        // afterwards appear only after the refresh action below.
        Hosts.waitFor(() -> empty.getVisibility() == View.VISIBLE);

        record(dir, "a.mp4", 4, 10);
        record(dir, "b.mp4", 5, 9);
        record(dir, "c.mp4", 5, 11);
        record(dir, "notes.txt", 5, 12);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Refresh", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        RecyclerView list = activity.findViewById(R.id.videos_rv);
        Hosts.waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);

        // Five items: two day headers and three videos. notes.txt is not listed.
        assertEquals(5, list.getAdapter().getItemCount());
        // The later day comes first, and within it the 11:00 file comes before the 9:00 file.
        assertEquals("# 2024년 5월 5일 (일)", row(list, 0));
        assertEquals("c.mp4", row(list, 1));
        assertEquals("b.mp4", row(list, 2));
        assertEquals("# 2024년 5월 4일 (토)", row(list, 3));
        assertEquals("a.mp4", row(list, 4));

        RecyclerView.ViewHolder video = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(4));
        list.getAdapter().bindViewHolder(video, 4);
        // Playing sends ACTION_VIEW with a content-scheme uri. Sharing wraps that same uri as
        // EXTRA_STREAM inside the started intent's EXTRA_INTENT, while editing passes the file uri
        // as a string.
        video.itemView.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content", play.getData().getScheme());
        video.itemView.findViewById(R.id.bt_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(play.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        video.itemView.findViewById(R.id.bt_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(dir, "a.mp4")).toString(), edit.getStringExtra("edit_video"));
    }
}
