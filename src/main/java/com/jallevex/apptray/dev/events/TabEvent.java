package com.jallevex.apptray.dev.events;

public final class TabEvent {

    String newURL;

    String tabName;

    /**
     * Takes the tab name first and the URL second.
     */
    public TabEvent(
            final String tabName,
            final String newURL
    ) {
        this.tabName = tabName;
        this.newURL = newURL;
    }

    public String getNewURL() {
        return newURL;
    }

    public String getTabName() {
        return tabName;
    }

}
