package com.cyrabex.gametools.models;

import android.graphics.drawable.Drawable;

/**
 * The new-message event for the quick-reply card only. A type of its own, not a GroupListVO: the
 * bus delivers an event to the subscribers of its supertypes too, so a subclass would reach the
 * list and conversation screens a second time.
 */
public class GroupListVO2 {

    private int id;
    private String group;
    private boolean newItem;
    private String content;
    private long longtime;
    private String packageName;
    private String title;
    private String imagePath;
    private Drawable icon;
    private Drawable appIcon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLongtime(long longtime) {
        this.longtime = longtime;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
