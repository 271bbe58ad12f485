/*
 * Holds one comment for the Firebase database, which fills the public fields after calling the
 * empty constructor. The full constructor also stamps the creation time in milliseconds and the
 * device's instance-ID token.
 */
package com.cyrabex.gametools.models;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.iid.FirebaseInstanceId;

@IgnoreExtraProperties
public class Comment {
    public String uid;
    public String author;
    public String text;
    public String userimage;
    public String attachImage;
    public long commentTime;
    public String token;

    public Comment() {
        // Default constructor required for calls to DataSnapshot.getValue(Comment.class)
    }

    public Comment(String uid, String author, String text,String userimage,String attachImage) {
        this.uid = uid;
        this.author = author;
        this.text = text;
        // A null user image becomes an empty string. attachImage is stored exactly as given,
        // including null.
        if(userimage == null)
            this.userimage = "";
        else
            this.userimage = userimage;

        commentTime = System.currentTimeMillis();
        token = FirebaseInstanceId.getInstance().getToken();
        this.attachImage = attachImage;
    }
}
