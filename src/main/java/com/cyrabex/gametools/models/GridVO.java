package com.cyrabex.gametools.models;

/**
 * One picture in an image grid: the path of the image file.
 */
public class GridVO {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
