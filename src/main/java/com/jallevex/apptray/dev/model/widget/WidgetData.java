/*
 * The top-level container that groups lists of App, Message and Display entries with one
 * Notification and four string identifiers. Each setter stores the reference it is given. A getter
 * returns that same list, so changes made through it show up in this object. Any field stays null
 * until it is set.
 */
package com.jallevex.apptray.dev.model.widget;

import java.util.List;

public class WidgetData {
    List<App> apps;
    List<Message> messages;
    List<Display> display;
    String nextToken, uid, requestID, imprURL;
    Notification notification;

    public List<App> getApps() { return apps; }
    public void setApps(List<App> apps) { this.apps = apps; }

    public List<Display> getDisplay() { return display; }
    public void setDisplay(List<Display> display) { this.display = display; }

    public String getImprURL() { return imprURL; }
    public void setImprURL(String imprURL) { this.imprURL = imprURL; }

    public List<Message> getMessages() { return messages; }
    public void setMessages(List<Message> messages) { this.messages = messages; }

    public String getNextToken() { return nextToken; }
    public void setNextToken(String nextToken) { this.nextToken = nextToken; }

    public Notification getNotification() { return notification; }
    public void setNotification(Notification notification) { this.notification = notification; }

    public String getRequestID() { return requestID; }
    public void setRequestID(String requestID) { this.requestID = requestID; }

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }

}
