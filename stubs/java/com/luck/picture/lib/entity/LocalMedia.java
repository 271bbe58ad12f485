// Stand-in for the PictureSelector 2.x library (not served here): one picked item. path is a
// readable file; cut/compress paths are the same file when those options were on (no real crop or
// compression). getPictureType and getMimeType give the MIME type ("image/jpeg"), "" if unknown.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;
    private final String mimeType;
    private int width;
    private int height;
    private final boolean cut;
    private final boolean compressed;

    public LocalMedia(String path, String mimeType, int width, int height, boolean cut, boolean compressed) {
        this.path = path;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.cut = cut;
        this.compressed = compressed;
    }

    public String getPath() { return path; }
    public String getCutPath() { return cut ? path : null; }
    public String getCompressPath() { return compressed ? path : null; }
    public boolean isCut() { return cut; }
    public boolean isCompressed() { return compressed; }
    public String getPictureType() { return mimeType; }
    /**
     * The library's LocalMedia gives an int kind here (see PictureMimeType); this returns the same
     * MIME string as getPictureType.
     */
    public String getMimeType() { return mimeType; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
