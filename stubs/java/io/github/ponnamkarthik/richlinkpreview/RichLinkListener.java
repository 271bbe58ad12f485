// Stand-in for the RichLinkPreview library (not served here): click callback of a link card.
package io.github.ponnamkarthik.richlinkpreview;

import android.view.View;

public interface RichLinkListener {
    void onClicked(View view, MetaData meta);
}
