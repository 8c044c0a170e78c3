package com.jallevex.apptray.dev.events;

/**
 * Wraps a single message string for subscribers of this type.
 */
public final class MessageEvent {
    public String message;

    public MessageEvent(final String message) {
        this.message = message;
    }
}
