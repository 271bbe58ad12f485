// Stand-in for the K4LVideoTrimmer library (not served here): what the trimmer tells its owner
// (EditVideoActivity implements it). All calls come on the main thread.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    void onTrimStarted();

    /** The trimmed copy was written; uri is a file Uri of it. */
    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
