package com.jallevex.apptray.dev.events;

/**
 * Carries only the sub-page name, without the page it belongs to.
 */
public final class SubPageEvent {
    public String subPage;

    public SubPageEvent(
            final String subPage
    ) {
        this.subPage = subPage;
    }
}
