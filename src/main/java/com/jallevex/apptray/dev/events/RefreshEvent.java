package com.jallevex.apptray.dev.events;

/**
 * Carries no data. Posting an instance is the whole signal.
 */
public final class RefreshEvent {
}
