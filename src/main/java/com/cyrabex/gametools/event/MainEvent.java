/*
 * Mutable carrier posted on the event bus. Both fields start at 0 and hold only what the sender
 * sets, so a receiver must check type before relying on groupId.
 */
package com.cyrabex.gametools.event;

/**
 * An activity result handed from MainActivity to the message list: type 1 a conversation closed
 * (groupId, 0 when it was deleted), 2 the notification-access guide returned, 5 messages deleted.
 */
public class MainEvent {
    private int type;
    private int groupId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
