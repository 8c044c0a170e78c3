package com.jallevex.apptray.dev.events;

import android.webkit.WebView;

/**
 * A message raised from a WebView. sender is that view, and destination names where the message
 * should go.
 */
public final class JsMessageEvent {
    public WebView sender;

    public String destination;

    public String subPageName;

    public String message;

    public JsMessageEvent(
            final WebView sender,
            final String destination,
            final String subPageName,
            final String message
    ) {
        this.sender = sender;
        this.destination = destination;
        this.subPageName = subPageName;
        this.message = message;
    }
}
