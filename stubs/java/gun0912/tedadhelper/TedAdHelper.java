// Stand-in for TedAdHelper (not served here): ads are not rebuilt. The app assigns and reads these
// priorities (1 or 2, which ad network goes first) and passes them back to TedAdFront/TedAdBanner,
// which never serve an ad.
package gun0912.tedadhelper;

public class TedAdHelper {

    public static int AD_BANNER_FIRST = 1;
    public static int AD_BANNER_SECOND = 2;
    public static int AD_FRONT_FIRST = 1;
    public static int AD_FRONT_SECOND = 2;
    public static int AD_NATIVE_FIRST = 1;
    public static int AD_NATIVE_SECOND = 2;
}
