/*
 * A plain mutable holder for one row of the bulk-delete list; every field is stored as given and
 * starts at Java's default of 0, false or null until set.
 */
package com.cyrabex.gametools.vo;

/**
 * One conversation group on the bulk-delete screen, with its check mark.
 */
public class DeleteListVO {

    private int id;
    private String group;
    private String content;
    private String packageName;
    private long longtime;
    private String title;
    /**
     * Starts false and changes only through setCheck, driven by whoever manages the list.
     */
    private boolean check;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
