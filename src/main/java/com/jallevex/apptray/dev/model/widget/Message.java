/*
 * Holds one message entry as plain fields with getters and setters, plus two string constants for
 * the openIn field.
 */
package com.jallevex.apptray.dev.model.widget;

public class Message {

    /**
     * Nothing in this class checks that openIn holds one of these two values.
     */
    public static final String OPEN_IN_BROWSER = "browser";
    public static final String OPEN_IN_FULL_APP = "full-app";

    String messageID;
    String title, openIn, vendor, imageLink, tagLine,
            shortTitle, trackingLink;

    /**
     * Unlike App.getShortTitle, this returns shortTitle as it is, even when it is null or blank,
     * with no fallback to title.
     */
    public String getShortTitle() {
        return shortTitle;
    }
    public void setShortTitle(String shortTitle) { this.shortTitle = shortTitle; }

    public String getTagLine() { return tagLine; }
    public void setTagLine(String tagLine) { this.tagLine = tagLine; }

    public String getTrackingLink() { return trackingLink; }
    public void setTrackingLink(String trackingLink) { this.trackingLink = trackingLink; }

    public String getMessageID() { return messageID; }
    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }

    public String getOpenIn() { return openIn; }
    public void setOpenIn(String openIn) { this.openIn = openIn; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getVendor() { return vendor; }
    public void setVendor(String vendor) { this.vendor = vendor; }

}
