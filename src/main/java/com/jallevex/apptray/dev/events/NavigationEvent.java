package com.jallevex.apptray.dev.events;

/**
 * Target page, its sub-page and a display title.
 */
public final class NavigationEvent {
    public String page;

    public String subPage;

    public String title;

    public NavigationEvent(
            final String page,
            final String subPage,
            final String title
    ) {
        this.page = page;
        this.subPage = subPage;
        this.title = title;
    }
}
