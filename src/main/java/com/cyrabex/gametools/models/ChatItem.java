/*
 * Holds one chat message for the Firebase Realtime Database. The database mapper reads the public
 * fields by name after calling the empty constructor. The full constructor fills every field, and
 * toMap returns the same eight values keyed by field name for writes.
 */
package com.cyrabex.gametools.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class ChatItem {
    public String uid;
    public String author;
    public String body;
    public String userImagePath;
    public String attachImagePath;
    public long time;

    public float attachImageWidth;
    public float attachImageHeight;

    public ChatItem() {
        // Default constructor required for calls to DataSnapshot.getValue(ChatItem.class)
    }

    /**
     * Width and height arrive as long and widen to float, so values above 16,777,216 can lose
     * exactness. postTime is stored in the field named time.
     */
    public ChatItem(String uid, String author, String body, String userImagePath, String attachImagePath,long postTime, long attachImageWidth, long attachImageHeight) {
        this.uid = uid;
        this.author = author;
        this.body = body;
        this.userImagePath = userImagePath;
        this.attachImagePath = attachImagePath;
        this.time = postTime;
        this.attachImageWidth = attachImageWidth;
        this.attachImageHeight = attachImageHeight;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("author", author);
        result.put("body", body);
        result.put("userImagePath", userImagePath);
        result.put("attachImagePath", attachImagePath);
        result.put("time", time);
        result.put("attachImageWidth", attachImageWidth);
        result.put("attachImageHeight", attachImageHeight);
        return result;
    }
}
