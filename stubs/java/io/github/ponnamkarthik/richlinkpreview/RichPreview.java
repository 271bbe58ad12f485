// Stand-in for the RichLinkPreview library (not served here): reads a page with jsoup on a
// background thread, fills MetaData from its Open Graph / meta / link tags and reports on the
// main thread.
package io.github.ponnamkarthik.richlinkpreview;

import android.os.Handler;
import android.os.Looper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RichPreview {
    private final ResponseListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RichPreview(ResponseListener listener) {
        this.listener = listener;
    }

    public void getPreview(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MetaData meta = read(url);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onData(meta);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }, "RichPreview").start();
    }

    private static MetaData read(String url) throws Exception {
        Document doc = Jsoup.connect(url).followRedirects(true).timeout(15000).get();
        MetaData meta = new MetaData();
        meta.setTitle(first(meta(doc, "property", "og:title", false), doc.title()));
        meta.setDescription(first(meta(doc, "property", "og:description", false),
                meta(doc, "name", "description", false)));
        meta.setImageurl(meta(doc, "property", "og:image", true));
        meta.setUrl(first(meta(doc, "property", "og:url", true), doc.location()));
        meta.setSitename(meta(doc, "property", "og:site_name", false));
        meta.setMediatype(meta(doc, "property", "og:type", false));
        Element icon = doc.selectFirst("link[rel~=(?i)icon][href]");
        meta.setFavicon(icon != null ? icon.absUrl("href") : "");
        return meta;
    }

    private static String meta(Document doc, String attr, String name, boolean absolute) {
        Element el = doc.selectFirst("meta[" + attr + "=" + name + "][content]");
        if (el == null) {
            return "";
        }
        String value = absolute ? el.absUrl("content") : el.attr("content");
        return value.isEmpty() ? el.attr("content").trim() : value.trim();
    }

    private static String first(String a, String b) {
        return a != null && !a.isEmpty() ? a : (b == null ? "" : b.trim());
    }
}
