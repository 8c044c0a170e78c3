/*
 * Groups a header banner and header text with a list of VideoPlaylist entries; all three are
 * public fields with getters and setters and no initial values, so playlist stays null until set.
 */
package com.jallevex.apptray.dev.model.app_configuration;

import java.util.List;

public class Videos {

    public String headerBanner;

    public String headerText;

    public List<VideoPlaylist> playlist;

    public String getHeaderBanner() {
        return headerBanner;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setPlaylist(List<VideoPlaylist> playlist) {
        this.playlist = playlist;
    }

    public List<VideoPlaylist> getPlaylist() {
        return playlist;
    }

    public void setHeaderBanner(String headerBanner) {
        this.headerBanner = headerBanner;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }
}
