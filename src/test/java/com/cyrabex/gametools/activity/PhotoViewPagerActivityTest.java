/*
 * Drives the two photo screens under Robolectric. The pager test opens PhotoViewPagerActivity on
 * the second of two images, one a local file and one a web address. It checks the current page and
 * that the page is zoomable, then presses save before and after granting storage permission.
 * Saving the web image is checked through the shadow download manager, and saving the local one
 * through a byte copy in Downloads. The single-photo test opens PhotoViewActivity on an existing
 * file and then on a missing one. Test images come from NewPostActivityTest.png, and toast text is
 * read through PostDetailActivityTest.toast.
 */
package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cyrabex.gametools.activity.PostDetailActivityTest.toast;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewPagerActivityTest {

    @Test
    public void thePagerShowsTheChosenImageZoomableAndSavesItToDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device gives an API 28 app legacy storage, with a Downloads folder
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // The Downloads directory is created up front so the local copy at the end has somewhere
        // to land; the download request's destination is also compared against this path.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A 40 by 30 PNG on disk; its bytes are compared with the saved copy at the end of the
        // test.
        File photo = NewPostActivityTest.png("photo.png", 40, 30);
        String url = "https://firebasestorage.googleapis.com/v0/b/b/o/b.png?alt=media";
        // The pager takes an array of paths plus a start index; index 1 selects the web image, so
        // the first save goes through the download manager.
        Intent intent = new Intent(app, PhotoViewPagerActivity.class)
                .putExtra("filepath", new String[]{photo.getPath(), url}).putExtra("position", 1);
        PhotoViewPagerActivity viewer = Robolectric.buildActivity(PhotoViewPagerActivity.class, intent).setup().get();
        // Drains posted work so the pager has built its pages before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // Two children, because ViewPager keeps the page next to the current one alongside it.
        assertEquals(2, pager.getChildCount());
        assertTrue(((PhotoView) pager.getChildAt(1)).canZoom());

        // Saving needs the storage permission.
        viewer.findViewById(R.id.btSave).performClick();
        ShadowDownloadManager downloader = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Zero requests shows that the click made without permission did nothing.
        assertEquals(0, downloader.getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A web image goes to the download manager, into Downloads.
        viewer.findViewById(R.id.btSave).performClick();
        assertEquals(1, downloader.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloader.getRequest(0));
        assertEquals(url, request.getUri().toString());
        // Only the parent directory is compared because the activity picks the file name; the
        // suffix check follows.
        assertEquals(downloads.getPath(), new File(request.getDestination().getPath()).getParent());
        assertTrue(request.getDestination().getPath().endsWith(".png"));
        assertEquals("다운로드 중입니다..", toast());

        // A local image is copied there.
        pager.setCurrentItem(0);
        viewer.findViewById(R.id.btSave).performClick();
        // Byte-for-byte equality shows the file was copied under its own name and not re-encoded.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(downloads, "photo.png").toPath()));
        assertEquals("다운로드 폴더에 저장되었습니다.", toast());
    }

    @Test
    public void theSinglePhotoScreenShowsALocalImageZoomableOrSaysItIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = NewPostActivityTest.png("one.png", 40, 30);
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app, PhotoViewActivity.class).putExtra("filepath", photo.getPath())).setup().get();
        ImageView image = viewer.findViewById(R.id.ivPhoto);
        assertNotNull(image.getDrawable());
        // The PhotoView attacher switches the view to MATRIX, so this scale type shows zoom
        // handling is attached.
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());

        // The controller is not kept; only the toast shown for a nonexistent file is checked.
        Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app, PhotoViewActivity.class).putExtra("filepath", new File(photo.getParent(), "gone.png").getPath())).setup();
        assertEquals("이미지가 없습니다", toast());
    }
}
