// Stand-in for TedAdHelper's banner listener (not served here), with the methods the app's
// listeners implement. Only onError is ever called: no banner is served.
package gun0912.tedadhelper.banner;

import com.facebook.ads.AdView;

public interface OnBannerAdListener {

    void onLoaded(int adType);

    void onAdClicked(int adType);

    void onFacebookAdCreated(AdView facebookAdView);

    void onError(String errorMessage);
}
