/*
 * Plain holder for one conversation message: setters fill it and getters read it back with no
 * checks or conversions. Every String and metaData stays null, and every number 0, until set.
 */
package com.cyrabex.gametools.models;

import io.github.ponnamkarthik.richlinkpreview.MetaData;

/**
 * One message row of a conversation.
 */
public class DataListVO {

    private String title;
    private String group;
    private String content;
    private String time;
    private String packageName;
    /**
     * The numeric time, separate from the string in time; nothing here keeps the two in step.
     */
    private long longtime;
    private String imgFilePath;
    /**
     * Stored as given; no range is checked here.
     */
    private int messageType;
    private boolean newItem;
    /**
     * Link-preview data from the richlinkpreview library, null until a preview is set.
     */
    private MetaData metaData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getLongtime() {
        return longtime;
    }

    public void setLongtime(long longtime) {
        this.longtime = longtime;
    }

    public String getImgFilePath() {
        return imgFilePath;
    }

    public void setImgFilePath(String imgFilePath) {
        this.imgFilePath = imgFilePath;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }
}
