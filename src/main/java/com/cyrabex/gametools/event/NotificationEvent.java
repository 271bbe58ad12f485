/*
 * Bundles an integer event type, a NotificationData payload and an integer icon size; each is
 * stored as given and returned unchanged, and both ints start at zero.
 */
package com.cyrabex.gametools.event;

import com.cyrabex.gametools.notiservice.NotificationData;

public class NotificationEvent {
    private int event;
    private NotificationData data;
    private int size;

    public void setIconSize(int size){
        this.size = size;
    }
    public int getIconSize(){
        return this.size;
    }

    public void setNotiData(NotificationData data){
        this.data = data;
    }
    public NotificationData getNotiData(){
        return data;
    }

    public void setEvent(int eventType) {
        event = eventType;
    }

    public int getEvent() {
        return event;
    }
}
