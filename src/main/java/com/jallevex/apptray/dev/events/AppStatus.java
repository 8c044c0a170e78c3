package com.jallevex.apptray.dev.events;

/**
 * To notify about the status of a specific application.
 */
public final class AppStatus {
    public String appID;

    public boolean installed;

    /**
     * appID names the application, and installed says whether it is present.
     */
    public AppStatus(final String appID, final boolean installed) {
        this.appID = appID;
        this.installed = installed;
    }
}
