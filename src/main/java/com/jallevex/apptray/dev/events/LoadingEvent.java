package com.jallevex.apptray.dev.events;

public final class LoadingEvent {
    /**
     * True to show the loading indicator, false to hide it.
     */
    public boolean showLoading;

    public LoadingEvent(final boolean showLoading) {
        this.showLoading = showLoading;
    }
}
