package com.jallevex.apptray.dev.events;

public final class PageLoadEvent {

    /**
     * Whether the load succeeded. page and subPage identify what was loaded.
     */
    public boolean succesLoading;

    public String page;

    public String subPage;

    public PageLoadEvent(
            final boolean succesLoading,
            final String page,
            final String subPage
    ) {
        this.succesLoading = succesLoading;
        this.page = page;
        this.subPage = subPage;
    }
}
