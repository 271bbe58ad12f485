// Stand-in for the RichLinkPreview library (not served here): result callback of RichPreview,
// called on the main thread.
package io.github.ponnamkarthik.richlinkpreview;

public interface ResponseListener {
    void onData(MetaData metaData);

    void onError(Exception e);
}
