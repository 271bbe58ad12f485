package com.cyrabex.gametools.models;

/**
 * One image of a conversation's received-images grid.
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
