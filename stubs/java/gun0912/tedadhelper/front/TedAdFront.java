// Stand-in for TedAdHelper's full-screen ad (not served here): ads are not rebuilt, so no ad is
// ever shown. The listener hears onError on the main thread, later, as after a failed load, so the
// caller goes on (StartActivity opens MainActivity).
package gun0912.tedadhelper.front;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TedAdFront {

    public static void showFrontAD(Context context, String facebookKey, String admobKey,
                                   Integer[] adPriority, final OnFrontAdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError("No ad available");
            }
        });
    }
}
