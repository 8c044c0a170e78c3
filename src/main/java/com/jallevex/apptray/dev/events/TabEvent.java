package com.jallevex.apptray.dev.events;

public final class TabEvent {

    String subPageName;

    String tabName;

    /**
     * Takes the tab name first and the sub-page name second.
     */
    public TabEvent(
            final String tabName,
            final String subPageName
    ) {
        this.tabName = tabName;
        this.subPageName = subPageName;
    }

    public String getSubPageName() {
        return subPageName;
    }

    public String getTabName() {
        return tabName;
    }

}
