// Stand-in for the PictureSelector 2.x library (not served here): hands picking to the system's
// picker (ACTION_GET_CONTENT) and turns its result into LocalMedia items backed by files in the
// app's cache dir. Cropping and compression are not rebuilt: cut/compress paths name the copied file.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    private static final String TAG = "PictureSelector";

    // The picker's result Intent carries no Context and none of the options, so the ones of the
    // last forResult are kept here (application context only, so no Activity is leaked).
    private static Context sAppContext;
    private static boolean sCrop;
    private static boolean sCompress;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        sAppContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType);
    }

    void start(int mimeType, boolean multiple, boolean crop, boolean compress, int requestCode) {
        sCrop = crop;
        sCompress = compress;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any kind but image opens the picker on every file type, not only videos or audio as the
        // library's gallery would show.
        intent.setType(mimeType == com.luck.picture.lib.config.PictureMimeType.ofImage() ? "image/*" : "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            // With no picker app this only logs, and onActivityResult is never called, whereas the
            // library always opens its own gallery screen.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no picker app", e);
        }
    }

    public void externalPictureVideo(String path) {
        view(path, "video/*");
    }

    public void externalPictureAudio(String path) {
        view(path, "audio/*");
    }

    private void view(String path, String type) {
        // The library plays the media in its own activity; here an outside app is asked, and if
        // none can, only a log line results.
        Uri uri = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) { // no player, or a file:// uri refused by StrictMode
            Log.w(TAG, "cannot open " + path, e);
        }
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (int i = 0; i < uris.size(); i++) {
            LocalMedia media = toMedia(uris.get(i), i);
            if (media != null) {
                result.add(media);
            }
        }
        return result;
    }

    private static LocalMedia toMedia(Uri uri, int index) {
        String path;
        String type = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (sAppContext != null) {
            try {
                type = sAppContext.getContentResolver().getType(uri);
            } catch (RuntimeException e) { // an unknown provider
                type = null;
            }
            String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            File dir = new File(sAppContext.getCacheDir(), "picture_selector");
            dir.mkdirs();
            // The library gives the media's own storage path; here each pick is copied anew into
            // the cache dir and the copy's path is returned.
            File out = new File(dir, System.currentTimeMillis() + "_" + index + "." + (ext == null ? "jpg" : ext));
            try (InputStream in = sAppContext.getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                if (in == null) {
                    return null;
                }
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot copy " + uri, e);
                return null;
            }
            path = out.getAbsolutePath();
        } else {
            Log.w(TAG, "no context to read " + uri);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (type == null) {
            type = options.outMimeType;
        }
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString()));
        }
        return new LocalMedia(path, type == null ? "" : type,
                Math.max(options.outWidth, 0), Math.max(options.outHeight, 0), sCrop, sCompress);
    }
}
