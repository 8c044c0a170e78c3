package com.jallevex.apptray.dev.events;

/**
 * Raised when initialization fails or succeeds.
 */

public final class InitEvent {

    /**
     * Holds the success flag. error holds the message passed with it.
     */
    public boolean initiated;

    public String error;

    public InitEvent(
            final boolean success,
            final String message
    ) {
        this.initiated = success;
        this.error = message;
    }

}
