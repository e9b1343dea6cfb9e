/*
 * Plain holder for the category, label and start timestamp that GoogleTracker keeps for each
 * action name between actionStart and actionEnd.
 */
package com.galvenor.appgratis.tracking.google;

public class GoogleTimedEvent {
    public String category;
    public String label;
    public long startTime;

    public GoogleTimedEvent(String category, String label, long startTime) {
        this.category = category;
        this.label = label;
        this.startTime = startTime;
    }

}
