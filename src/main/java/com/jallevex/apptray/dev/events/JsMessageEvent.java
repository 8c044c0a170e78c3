package com.jallevex.apptray.dev.events;

import android.webkit.WebView;

/**
 * A message raised from a WebView. sender is that view, and destination names where the message
 * should go.
 */
public final class JsMessageEvent {
    public WebView sender;

    public String destination;

    public String message;

    public String extraInfo;

    public JsMessageEvent(
            final WebView sender,
            final String destination,
            final String message,
            final String extraInfo
    ) {
        this.sender = sender;
        this.destination = destination;
        this.message = message;
        this.extraInfo = extraInfo;
    }
}
