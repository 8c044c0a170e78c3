/*
 * Holds the apps and games category sections of a fetched config; ConfigManager reads each
 * section's types after a successful fetch.
 */
package com.jallevex.apptray.dev.model.app_configuration;

public class Categories {
    Category apps;
    Category games;

    public Category getApps() {
        return apps;
    }

    public Category getGames() {
        return games;
    }

    public void setApps( Category apps ) {
        this.apps = apps;
    }

    public void setGames( Category games ) {
        this.games = games;
    }
}
