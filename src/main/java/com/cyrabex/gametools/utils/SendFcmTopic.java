/*
 * Wraps the shared send with "/topics/" prefixed to the given name; e.g. topic "abc" goes out as
 * "to": "/topics/abc". There is no empty check here, so a null topic is sent as "/topics/null".
 */
package com.cyrabex.gametools.utils;

import android.os.AsyncTask;

import com.cyrabex.gametools.ProcessApplication;

/**
 * Sends a push to every device subscribed to a topic (a board key, or PUBLIC_CHATS) through the
 * push service's HTTP send API. execute(title, message, topic, gubun); same data as
 * SendFcmDevices.
 */
public class SendFcmTopic extends AsyncTask<String, Void, Boolean> {

    // read on the caller's thread
    private final String mUid = ProcessApplication.getUid();
    private final String mServerKey = ProcessApplication.PUSH_SERVER_KEY;

    @Override
    protected Boolean doInBackground(String... params) {
        return SendFcmDevices.send(mServerKey, "/topics/" + params[2], params[0], params[1], mUid, params[3]);
    }
}
