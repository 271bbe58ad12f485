/*
 * Mutable carrier for the picked image. Setters fill it before it is posted; width and height stay
 * 0 when never set, just as the path stays empty.
 */
package com.cyrabex.gametools.event;

/**
 * The image picked for the public chat, with its size; an empty path when nothing was picked.
 */
public class PageChangeEvent {
    private String imagePath = "";
    private long width;
    private long height;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }
}
