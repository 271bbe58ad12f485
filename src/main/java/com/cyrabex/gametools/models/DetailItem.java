/*
 * Plain holder for one post-detail row: setters fill it and getters return the values unchanged,
 * with no validation. Because int fields start at 0, an item whose dataType is never set reads as
 * the post row.
 */
package com.cyrabex.gametools.models;

/**
 * One row of the post detail list. dataType says which kind: 0 the post, 1 an image of the post,
 * 2 a text reply, 3 the ad row, 5 an image reply (DetailAdapter's VIEW_TYPE values).
 */
public class DetailItem {
    private String author;
    private String body;
    // the author's photo URL, or the image URL of an image row
    private String imgPath;
    /**
     * A long stored as the caller sets it; no unit or conversion is applied here.
     */
    private long date;
    private int dataType;
    // the row was written by the signed-in user
    private boolean mime;
    private String uid;
    /**
     * Stored as given and 0 until set, so a reader must handle a missing size.
     */
    private int imgHeight;
    private int imgWidth;
    private String imgComment;
    /**
     * Null until set; nothing here ties it to dataType.
     */
    private String replyId;
    private String token;
    // the image attached to an image reply
    private String replyImg;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public boolean isMime() {
        return mime;
    }

    public void setMime(boolean mime) {
        this.mime = mime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public String getImgComment() {
        return imgComment;
    }

    public void setImgComment(String imgComment) {
        this.imgComment = imgComment;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReplyImg() {
        return replyImg;
    }

    public void setReplyImg(String replyImg) {
        this.replyImg = replyImg;
    }
}
