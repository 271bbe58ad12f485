/*
 * Holds one forum post for the Firebase database, which fills the public fields after calling the
 * empty constructor. The full constructor stamps postTime with the current milliseconds and leaves
 * the counters at zero. toMap builds the payload used for writes.
 */
package com.cyrabex.gametools.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Post {

    public String uid;
    public String author;
    public String title;
    public String body;
    public String imagePath;
    public String userImagePath;
    /**
     * These initial values apply whichever constructor runs, so a post read without these keys
     * keeps 0, false or an empty star map.
     */
    public long postTime = 0;
    public int starCount = 0;
    public int readCount = 0;
    public int replyCount = 0;
    public String userImageComment;
    public boolean isAdContent = false;

    /**
     * Maps a string key to true or false. It starts empty, so toMap never puts null here unless
     * the field is reassigned.
     */
    public Map<String, Boolean> stars = new HashMap<>();


    public Post() {
        // Default constructor required for calls to DataSnapshot.getValue(Post.class)
    }

    public Post(String uid, String author, String title, String body, String imagePath, String userImagePath,String userImageComment, boolean isAdContent) {
        this.uid = uid;
        this.author = author;
        this.title = title;
        this.body = body;
        this.imagePath = imagePath;
        this.userImagePath = userImagePath;
        this.postTime = System.currentTimeMillis();
        this.isAdContent = isAdContent;
        this.userImageComment = userImageComment;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("author", author);
        result.put("title", title);
        result.put("body", body);
        result.put("starCount", starCount);
        result.put("stars", stars);
        result.put("imagePath", imagePath);
        result.put("userImagePath", userImagePath);
        result.put("readCount", readCount);
        result.put("replyCount", replyCount);
        result.put("postTime", postTime);
        result.put("userImageComment", userImageComment);
        return result;
    }

}
