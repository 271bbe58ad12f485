// Stand-in for TedAdHelper's full-screen ad listener (not served here), with the methods the app's
// listeners implement. Only onError is ever called: no ad is served.
package gun0912.tedadhelper.front;

import com.facebook.ads.InterstitialAd;

public interface OnFrontAdListener {

    void onLoaded(int adType);

    void onFacebookAdCreated(InterstitialAd interstitialAd);

    void onAdClicked(int adType);

    void onError(String errorMessage);

    void onDismissed(int adType);
}
