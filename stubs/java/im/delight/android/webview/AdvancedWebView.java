// Stand-in for the AdvancedWebView library (not served here): a WebView whose page events reach
// a Listener (MyPaidAppFragment implements it). setListener installs a WebViewClient and a
// DownloadListener that call it; callers that set their own WebViewClient instead (the floating
// browser) simply use it as a plain WebView.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                                 long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No caller turns scripts on, yet MyPaidAppFragment's pages call its JavaScript interface
        // and raise alerts: this view comes ready for script pages.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void setListener(Activity activity, final Listener listener) {
        if (listener == null) {
            setWebViewClient(new WebViewClient());
            setDownloadListener(null);
            return;
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                listener.onPageFinished(url);
            }

            // The newer onReceivedError(WebView, WebResourceRequest, WebResourceError) calls this
            // one for main-frame errors, so only page errors arrive here.
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onPageError(errorCode, description, failingUrl);
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                listener.onDownloadRequested(url, fileName, mimeType, contentLength,
                        contentDisposition, userAgent);
            }
        });
    }

    /**
     * Nothing limits the hosts this view may open (no caller adds a permitted host), so every
     * page stays in the view and Listener.onExternalPageRequest is never called.
     */
    public void clearPermittedHostnames() {
    }
}
