// Stand-in for Facebook Audience Network's banner view (not served here): ads are not rebuilt.
// It is only the parameter type of OnBannerAdListener.onFacebookAdCreated, which is never called.
package com.facebook.ads;

/**
 * Not a view here, unlike Audience Network's AdView, a layout that loads banners.
 */
public class AdView {
}
