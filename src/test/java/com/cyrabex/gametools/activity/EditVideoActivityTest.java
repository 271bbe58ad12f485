package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrabex.gametools.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditVideoActivityTest.MediaScanner.class)
public class EditVideoActivityTest {

    /** The device's media scanner: it indexes the file and calls back on its own thread. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            new Thread(() -> {
                for (String path : paths) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }).start();
        }
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void withoutAVideoItClosesWithItsToast() {
        EditVideoActivity activity = Robolectric.buildActivity(EditVideoActivity.class).setup().get();
        assertEquals("비디오가 발견되지 않았습니다. 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoIsTrimmedIntoItsFolderAndTheScreenReturns1005() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "screenrecorder");
        dir.mkdirs();
        File video = new File(dir, "recording_1.mp4");
        new FileOutputStream(video).close();
        Uri uri = Uri.fromFile(video);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65400");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), format, new byte[4096]);

        EditVideoActivity activity = Robolectric.buildActivity(EditVideoActivity.class,
                new Intent().putExtra("edit_video", uri.toString())).setup().get();
        button(activity.getWindow().getDecorView(), "저장").performClick();
        Hosts.waitFor(activity::isFinishing);

        assertEquals(1005, shadowOf(activity).getResultCode());
        File[] trimmed = dir.listFiles((d, name) -> name.startsWith("trimmed_"));
        assertEquals(1, trimmed.length);
        assertTrue(trimmed[0].length() > 0);
    }
}
