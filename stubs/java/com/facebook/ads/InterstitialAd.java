// Stand-in for Facebook Audience Network's full-screen ad (not served here): ads are not rebuilt,
// so none is ever created. StartActivity keeps one if handed and destroys it.
package com.facebook.ads;

public class InterstitialAd {

    public void destroy() {
        // Nothing is held.
    }
}
