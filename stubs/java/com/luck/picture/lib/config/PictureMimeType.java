// Stand-in for the PictureSelector 2.x library (not served here): media kinds (1 image, 2 video,
// 3 audio) and their mapping from a MIME type string.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private PictureMimeType() {
    }

    public static int ofImage() {
        return 1;
    }

    public static int pictureToVideo(String mimeType) {
        if (mimeType != null) {
            if (mimeType.startsWith("video")) return 2;
            if (mimeType.startsWith("audio")) return 3;
        }
        return 1;
    }
}
