package com.jallevex.apptray.dev.events;

/**
 * Posted once the app store page has been opened.
 */
public final class AppListOpenedEvent {
}
