/*
 * Holds one captured notification for display: the source StatusBarNotification, its text, both
 * icons, display time, group and saved image path. NotificationService fills the fields through
 * the setters after a posted notification passes its filters, then sends the object inside a
 * NotificationEvent; nothing here checks or derives any value.
 */
package com.cyrabex.gametools.notiservice;

import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

public class NotificationData {
    private StatusBarNotification notification;
    private String title;
    private String content;
    private Drawable icon;
    private Drawable appIcon;
    private String time;
    private boolean unread;
    private String packageName;
    /**
     * Posting time in epoch milliseconds, read and written through getMilies/setMilies; it stays 0
     * until set, while time holds the same moment as formatted text.
     */
    private long currentTime = 0;
    private String group;
    /**
     * Database row id from the service's insert, narrowed from long to int by the caller.
     */
    private int groupid;
    /**
     * The service stores an empty string, not null, when no image file was saved.
     */
    private String imgPath;
    /**
     * 0 for a plain text message and 1 when imgPath names a saved image file.
     */
    private int messageType = 0;

    public void setMessageType(int messageType){
        this.messageType = messageType;
    }

    public int getMessageType(){
        return this.messageType;
    }

    public void setImgPath(String imgPath){
        this.imgPath = imgPath;
    }

    public String getImgPath(){
        return this.imgPath;
    }

    public void setGroupId(int groupid){
        this.groupid = groupid;
    }
    public int getGroupId(){
        return this.groupid;
    }

    public void setMilies(long milis){
        this.currentTime = milis;
    }

    public long getMilies(){
        return this.currentTime;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public StatusBarNotification getNotification() {
        return notification;
    }

    public void setNotification(StatusBarNotification sbn) {
        this.notification = sbn;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean b) {
        unread = b;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setGroup(String group){
        this.group = group;
    }

    public String getGroup(){
        return group;
    }

}
