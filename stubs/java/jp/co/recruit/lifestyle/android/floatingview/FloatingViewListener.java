// Stand-in for the FloatingView library (not served here): what FloatingViewManager tells its
// owner (GameUtilService implements it).
package jp.co.recruit.lifestyle.android.floatingview;

public interface FloatingViewListener {

    /** The floating view was dropped on the trash and has been removed from the screen. */
    void onFinishFloatingView();

    /**
     * A drag of the floating view ended. isFinishing is true when it ended on the trash; x and y
     * are the window position (from the top left of the screen) where the view rests.
     */
    void onTouchFinished(boolean isFinishing, int x, int y);
}
