/*
 * Holds one sender's name, date and count as strings, and fetches the sender's icon from the
 * database on each getIcon call instead of storing it.
 */
package com.cyrabex.gametools.vo;

import android.util.Base64;

import com.cyrabex.gametools.db.DatabaseManager;

/**
 * One sender of a conversation, as listed by DatabaseManager.getGroupPeople.
 */
public class PeopleListItem {

    private String name;
    private String date;
    private String count;
    private String img_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setImg_id(String img_id) {
        this.img_id = img_id;
    }

    /**
     * The sender's icon stored under img_id (title + package), as PNG bytes; null when none.
     */
    public byte[] getIcon() {
        // Queries DatabaseManager on every call; an img_id never set is passed to the query as
        // null.
        String icon = DatabaseManager.getInstance().getImageIcon(img_id);
        if (icon == null || "".equals(icon)) {
            return null;
        }
        // Malformed Base64 here throws IllegalArgumentException to the caller, unlike
        // GameUtil.ConvertStoD, which catches it.
        return Base64.decode(icon, Base64.DEFAULT);
    }
}
