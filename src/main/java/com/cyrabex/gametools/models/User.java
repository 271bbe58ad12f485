/*
 * Holds one user profile for the Firebase database, which fills the public fields after calling
 * the empty constructor. toMap returns all six fields keyed by their own names for writes.
 */
package com.cyrabex.gametools.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class User {
    public String username;
    public String gameid;
    public String comment;
    public String email;
    public String photourl;
    public String token;

    public User() {
        // Default constructor required for calls to DataSnapshot.getValue(User.class)
    }

    /**
     * The parameter order is username, gameid, comment, email, photourl, token. The assignments
     * come in a different order, but each value lands in the field of the same name.
     */
    public User(String username, String gameid, String comment, String email, String photourl,String token) {
        this.username = username;
        this.email = email;
        this.photourl = photourl;
        this.token = token;
        this.gameid = gameid;
        this.comment = comment;

    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("username", username);
        result.put("email", email);
        result.put("photourl", photourl);
        result.put("token", token);
        result.put("gameid", gameid);
        result.put("comment",comment);
        return result;
    }

}
