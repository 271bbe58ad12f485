/*
 * Value type for the recorded-videos list. File rows carry a name, a Uri, an optional thumbnail
 * and a date, while section rows carry only the date and leave the other fields null. compareTo
 * lets a list holding both kinds be sorted by date.
 */
package com.cyrabex.gametools.adapter;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Date;

/**
 * One row of the recorded-videos list: a video file, or the header of a day (isSection).
 * Ordered by the file's last-modified date, oldest first.
 */
public class Video implements Comparable<Video> {

    private String fileName;
    private Uri file;
    private Bitmap thumbnail;
    private Date lastModified;
    private boolean isSection = false;

    public Video(String fileName, Uri file, Bitmap thumbnail, Date lastModified) {
        this.fileName = fileName;
        this.file = file;
        this.thumbnail = thumbnail;
        this.lastModified = lastModified;
    }

    /**
     * Section row: fileName, file and thumbnail stay null, so callers must check isSection()
     * before using them.
     */
    public Video(boolean isSection, Date lastModified) {
        this.isSection = isSection;
        this.lastModified = lastModified;
    }

    public String getFileName() {
        return fileName;
    }

    public Uri getFile() {
        return file;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public boolean isSection() {
        return isSection;
    }

    @Override
    public int compareTo(Video other) {
        // Ascending: an earlier Date sorts before a later one, and equal dates compare as 0.
        return lastModified.compareTo(other.lastModified);
    }
}
