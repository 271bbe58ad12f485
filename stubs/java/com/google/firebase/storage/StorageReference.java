// Stand-in for Firebase Storage (not served here): one object path. Uploads are stored at once
// (see FirebaseStorage); listeners on the returned tasks are called on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        this.path = p;
    }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = FirebaseStorage.fileFor(path);
        try {
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            OutputStream out = new FileOutputStream(file);
            try {
                // The bytes are written on the calling thread before putBytes returns, unlike
                // Firebase, which uploads in the background.
                out.write(bytes);
            } finally {
                out.close();
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        if (!FirebaseStorage.fileFor(path).isFile()) {
            // Firebase fails here with a StorageException for an object that is not found, not a
            // FileNotFoundException.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        try {
            String encoded = URLEncoder.encode(path, "UTF-8").replace("+", "%20");
            return Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/"
                    + FirebaseStorage.BUCKET + "/o/" + encoded + "?alt=media"));
        } catch (UnsupportedEncodingException e) {
            return Tasks.forException(e);
        }
    }
}
