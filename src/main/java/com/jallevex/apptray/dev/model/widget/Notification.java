/*
 * Holds a count with an openIn value and a tracking link. Because count is a primitive int, an
 * unset count reads as 0.
 */
package com.jallevex.apptray.dev.model.widget;

public class Notification {
    int count;
    String openIn, trackingLink;

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public String getOpenIn() { return openIn; }
    public void setOpenIn(String openIn) { this.openIn = openIn; }

    public String getTrackingLink() { return trackingLink; }
    public void setTrackingLink(String trackingLink) { this.trackingLink = trackingLink; }

}
