/*
 * Trims a video passed as a URI string in the edit_video extra. onCreate reads the video's
 * duration, sets up K4LVideoTrimmer with this activity as listener, and points the output at the
 * source file's folder. When getResult delivers the trimmed file, a progress dialog appears and
 * indexFile asks the media scanner to index it. When the scan completes, the dialog is cancelled
 * and the activity finishes with result code 1005, while cancelAction finishes without a result.
 */
package com.cyrabex.gametools.activity;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrabex.gametools.R;

import java.io.File;
import java.util.ArrayList;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class EditVideoActivity extends AppCompatActivity implements OnTrimVideoListener   {

    private ProgressDialog saveprogress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);

        // Without the extra there is nothing to trim, so it shows a toast and finishes. The return
        // stops the rest of onCreate from running.
        if(!getIntent().hasExtra("edit_video")){
            Toast.makeText(this, "비디오가 발견되지 않았습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Uri mUri = Uri.parse(getIntent().getStringExtra("edit_video"));

        K4LVideoTrimmer mvt = findViewById(R.id.videoTimeLine);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(this,mUri);
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration comes back as a string of milliseconds, parsed as a long and narrowed to
        // int.
        int millSecond = (int) Long.parseLong(durationStr);

        // For a 65,000 ms video this gives 65 + 1000 = 1065, which is passed to setMaxDuration.
        Integer time = (millSecond / 1000) + 1000 ;
        Log.d("SCREENRECORDER",time+"");

        // The URI's path is used as a filesystem path, so the trimmed file is written next to the
        // source.
        File file = new File(mUri.getPath());

        mvt.setOnTrimVideoListener(this);
        mvt.setVideoURI(mUri);
        mvt.setMaxDuration(time);
        mvt.setDestinationPath(file.getParent()+ "/");
    }


    @Override
    public void onTrimStarted() {

    }

    @Override
    public void getResult(final Uri uri) {
        Log.d("SCREENRECORDER", uri.getPath());
        // The dialog is made (or queued on the UI thread) before the scan starts, so the scan
        // callback in indexFile, which cancels it and finishes the activity, always finds it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveprogress = new ProgressDialog(EditVideoActivity.this);
                saveprogress.setMessage("저장중입니다..잠시만 기다려주세요");
                saveprogress.setTitle("잠깐만요!");
                saveprogress.setIndeterminate(true);
                saveprogress.show();
            }
        });
        indexFile(uri.getPath());
    }

    @Override
    public void cancelAction() {
        finish();
    }

    @Override
    public void onError(String message) {

    }


    private void indexFile(String path){
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        // Scans the single trimmed file. Passing null MIME types lets the scanner work out the
        // type from the file extension.
        MediaScannerConnection.scanFile(this,paths.toArray(new String[paths.size()]),null,new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                // The scanner calls back on its own thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveprogress.cancel();
                        // Uses a custom result code of 1005 rather than RESULT_OK.
                        setResult(1005);
                        finish();
                    }
                });
            }
        });
    }


}
