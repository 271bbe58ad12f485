/*
 * Lists the video files of a recordings folder in a single column, grouped under day headers. The
 * folder comes from the default shared preferences, or else falls back to a screenrecorder folder
 * in external storage that createDir can create. Files count as videos when the MIME type guessed
 * from their name starts with "video". GetVideosAsync builds a Video with a MediaStore thumbnail
 * for each file, sorts them in reverse of Video's natural order, inserts a header before each new
 * calendar day and passes the result to setRecyclerView. Loading runs on first view creation when
 * videosList is empty and again from the Refresh menu item.
 */
package com.cyrabex.gametools.fragment;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.Video;
import com.cyrabex.gametools.adapter.VideoRecyclerAdapter;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VideosListFragment extends BaseFragment {

    private View mFragementView;

    /**
     * Filled by GetVideosAsync on its background thread and returned from it; when it is empty,
     * the scan below runs again.
     */
    private ArrayList<Video> videosList = new ArrayList<Video>();
    private SharedPreferences prefs;
    private RecyclerView videoRV;
    private TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A cached view is returned unchanged and no rescan happens.
        if (mFragementView != null) {
            return mFragementView;
        } else {
            mFragementView = inflater.inflate(R.layout.fragment_all_posts, container, false);
        }

        mFragementView = inflater.inflate(R.layout.fragment_videos, container, false);
        message = mFragementView.findViewById(R.id.message_tv);
        videoRV = mFragementView.findViewById(R.id.videos_rv);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(videosList.isEmpty()) {
            // The preference value wins when set; otherwise the path is the external storage root
            // plus "screenrecorder".
            File sdCardRoot = new File(prefs.getString(getString(R.string.savelocation_key), Environment.getExternalStorageDirectory() + "" +
                    File.separator + "screenrecorder"));

            // createDir always works on the default screenrecorder path, whatever path the
            // preference held, and creates it only while storage is mounted.
            if (!sdCardRoot.exists()) {
                createDir();
                Log.d("SCREENRECORDER", "Directory missing! Creating dir");
            }
            ArrayList<File> filesTmp = new ArrayList<>();
            // A path that is missing or is a plain file leaves filesTmp empty, and the task then
            // shows the message view.
            if (sdCardRoot.isDirectory()) {
                if (sdCardRoot.exists()) {
                    filesTmp.addAll(Arrays.asList(getVideos(sdCardRoot.listFiles())));
                }
            }
            // All files are passed as one array, which doInBackground reads as params[0].
            new GetVideosAsync().execute(filesTmp.toArray(new File[filesTmp.size()]));
        }
        return mFragementView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the Refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.add("Refresh");
        item.setIcon(R.drawable.ic_refresh_white_24dp);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Clearing first makes the isEmpty check always true, so each refresh rescans the
                // folder the same way onCreateView does.
                videosList.clear();
                if(videosList.isEmpty()) {
                    File sdCardRoot = new File(prefs.getString(getString(R.string.savelocation_key), Environment.getExternalStorageDirectory() + "" +
                            File.separator + "screenrecorder"));

                    if (!sdCardRoot.exists()) {
                        createDir();
                        Log.d("SCREENRECORDER","Directory missing! Creating dir");
                    }
                    ArrayList<File> filesTmp = new ArrayList<>();
                    if (sdCardRoot.isDirectory()) {
                        if (sdCardRoot.exists()) {
                            filesTmp.addAll(Arrays.asList(getVideos(sdCardRoot.listFiles())));
                        }
                    }
                    new GetVideosAsync().execute(filesTmp.toArray(new File[filesTmp.size()]));
                }

                //Refresh Code
                Log.d("SCREENRECORDER","Refreshing");
                // Returning false lets the click go on to the normal menu item handling.
                return false;
            }
        });
    }

    /**
     * Keeps entries that are not directories and whose name maps to a video MIME type, in
     * listFiles order.
     */
    private File[] getVideos(File[] listFiles) {
        List<File> tmpList = new ArrayList<File>();

        for (File f : listFiles) {
            if (!f.isDirectory() && isVideoFile(f.getPath())) {
                tmpList.add(f);
            }
        }

        return tmpList.toArray(new File[tmpList.size()]);
    }

    /**
     * Decides from the file name alone, through URLConnection's name-to-type lookup; a name whose
     * type is unknown gives null and fails.
     */
    private static boolean isVideoFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }

    /**
     * Follows AsyncTask order: onPreExecute shows a horizontal progress dialog, doInBackground
     * builds the Video list, onProgressUpdate moves the bar, and onPostExecute shows either the
     * list or the message and closes the dialog. resolver is read when the task is constructed, so
     * the fragment must be attached to an activity at that point.
     */
    class GetVideosAsync extends AsyncTask<File[], Integer, ArrayList<Video>> {
        File[] files;
        ProgressDialog progress;
        ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            progress.setTitle("로딩중..");
            progress.setMessage("비디오를 데이터를 읽고있습니다.");
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.show();
        }

        @Override
        protected void onPostExecute(ArrayList<Video> videos) {
            if (videos.isEmpty()) {
                videoRV.setVisibility(View.GONE);
                message.setVisibility(View.VISIBLE);
            } else {
                // Sorting comes before addSections, which needs videos from the same day to be
                // next to each other to emit one header per day.
                Collections.sort(videos, Collections.reverseOrder());
                setRecyclerView(addSections(videos));
                videoRV.setVisibility(View.VISIBLE);
                message.setVisibility(View.GONE);
            }
            progress.cancel();
        }

        /**
         * Walks the sorted list and puts a header Video, built from true and a date, before the
         * first item and before each item whose day differs from the last header's day. For
         * example, videos from days 5, 5 and 4 become header, video, video, header, video: five
         * items.
         */
        private ArrayList<Video> addSections(ArrayList<Video> videos) {
            ArrayList<Video> temp = new ArrayList<Video>();
            Date lastDate = new Date();
            Log.d("SCREENRECORDER","Original Length: " + videos.size());
            for (int i = 0; i < videos.size(); i++) {
                Video currentVideo = videos.get(i);
                if (i == 0) {
                    temp.add(new Video(true, currentVideo.getLastModified()));
                    temp.add(currentVideo);
                    lastDate = currentVideo.getLastModified();
                } else {
                    if (addNewSection(lastDate, currentVideo.getLastModified())) {
                        temp.add(new Video(true, currentVideo.getLastModified()));
                        lastDate = currentVideo.getLastModified();
                    }
                    temp.add(currentVideo);
                }
            }
            Log.d("SCREENRECORDER","Length with sections: " + temp.size());
            return temp;
        }


        private boolean addNewSection(Date lastDate, Date lastModified) {
            Calendar last = toCalendar(lastDate.getTime());
            Calendar current = toCalendar(lastModified.getTime());
            // Whole days between the two local midnights. For example, 23:50 and 00:10 the next
            // day are one day apart and start a new section.
            // Rounded, so midnights 23 or 25 hours apart (daylight saving) still count as one day.
            int diff = (int) Math.abs(Math.round((current.getTimeInMillis() - last.getTimeInMillis()) / (24 * 60 * 60 * 1000.0)));
            Log.d("SCREENRECORDER","Date diff is: " + diff);
            // Any nonzero difference starts a section, in either direction, because diff is
            // absolute.
            return diff > 0;
        }

        /**
         * Calendar.getInstance uses the default time zone, so day boundaries follow local time.
         */
        private Calendar toCalendar(long timestamp) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the index in files of the video just added, measured against a maximum
            // of files.length.
            progress.setProgress(values[0]);
            Log.d("SCREENRECORDER","Progress is :" + values[0]);
        }

        @Override
        protected ArrayList<Video> doInBackground(File[]... params) {
            // Appends to the fragment's videosList instead of a local list, so the returned list
            // and the field are the same object.
            files = params[0];
            progress.setMax(files.length);
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                // Repeats the check from getVideos, so files passed in unfiltered still yield only
                // videos.
                if (!f.isDirectory() && VideosListFragment.isVideoFile(f.getPath())) {
                    // When getBitmap finds no thumbnail, the Video holds a null Bitmap.
                    videosList.add(new Video(f.getName(), Uri.fromFile(f), getBitmap(f), new Date(f.lastModified())));
                    publishProgress(i);
                }
            }

            return videosList;
        }

        /**
         * Looks up the MediaStore row whose DATA column equals this file's path and requests a
         * MINI_KIND thumbnail by its _ID. A file that MediaStore has not indexed returns null, and
         * the cursor is closed on both paths.
         */
        Bitmap getBitmap(File f) {
            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA};
            Cursor c = resolver.query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), projection, MediaStore.Video.Media.DATA + "=? ", new String[]{f.getPath()}, null);
            if (c != null && c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                Bitmap b = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                Log.d("SCREENRECORDER", "Retrieved thumbnail for file: " + f.getName());
                c.close();
                return b;
            }
            if (c != null) {
                c.close();
            }
            return null;
        }
    }

    private void setRecyclerView(ArrayList<Video> videosList) {
        videoRV.setHasFixedSize(true);
        // With one span every item fills the row; the lookup makes section headers take the full
        // span count in any case.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        videoRV.setLayoutManager(layoutManager);
        final VideoRecyclerAdapter adapter = new VideoRecyclerAdapter(getActivity(), videosList, this);
        videoRV.setAdapter(adapter);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isSection(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Only empties the data; the shown list is not redrawn here, and the next Refresh or a fresh
     * view creation scans again.
     */
    public void removeVideosList(){
        videosList.clear();
        Log.d("SCREENRECORDER","Reached video fragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("SCREENRECORDER", "Refresh data after edit!");
        removeVideosList();
    }

    /**
     * Makes the default folder only when external storage is MEDIA_MOUNTED; mkdirs also creates
     * any missing parent folders.
     */
    private void createDir(){
        File sdCardRoot = new File(Environment.getExternalStorageDirectory() + "" +
                File.separator + "screenrecorder");
        String currentSDCardStatus = Environment.getExternalStorageState();
        if(currentSDCardStatus.equals(Environment.MEDIA_MOUNTED))
        {
            if( !sdCardRoot.isDirectory() )
            {
                sdCardRoot.mkdirs();
            }
        }
    }
}
