/*
 * Holds the top-level fetched configuration: category sections, full-app menu, toolbar display
 * settings, and the user, publisher and site ids. ConfigManager receives instances from the
 * Retrofit callback and from the stored offline copy. Only categories and toolbar can be set here.
 */
package com.jallevex.apptray.dev.model.app_configuration;

public class Config {
    Categories categories;
    FullApp fullApp;
    private String publisherID;
    private String siteID;
    Toolbar toolbar;
    private String userID;

    public Categories getCategories() {
        return categories;
    }

    public FullApp getFullApp() {
        return fullApp;
    }

    public String getPublisherID() {
        return publisherID;
    }

    public String getSiteID() {
        return siteID;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public String getUserID() {
        return userID;
    }

    public void setCategories( Categories categories ) {
        this.categories = categories;
    }

    public void setToolbar( Toolbar toolbar ) {
        this.toolbar = toolbar;
    }
}
