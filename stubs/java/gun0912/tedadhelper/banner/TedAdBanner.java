// Stand-in for TedAdHelper's banner (not served here): ads are not rebuilt. The container is left
// as it is (no banner) and the listener hears onError on the main thread, later, as after a failed
// load.
package gun0912.tedadhelper.banner;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class TedAdBanner {

    public static void showBanner(ViewGroup bannerContainer, String facebookKey, String admobKey,
                                  Integer[] adPriority, OnBannerAdListener listener) {
        reportNoAd(listener);
    }

    public static void showBannerOnly(ViewGroup bannerContainer, String facebookKey, String admobKey,
                                      Integer[] adPriority, OnBannerAdListener listener) {
        reportNoAd(listener);
    }

    private static void reportNoAd(final OnBannerAdListener listener) {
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
