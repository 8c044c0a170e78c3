package com.jallevex.apptray.dev.events;

/**
 * Raised when config update fails or succeeds.
 */
public final class ResultEvent {

    /**
     * True when the config update succeeded, false when it failed.
     */
    private final boolean success;

    public ResultEvent(
            final boolean success
    ) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

}
