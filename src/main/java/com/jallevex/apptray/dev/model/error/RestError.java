package com.jallevex.apptray.dev.model.error;

/**
 * Error body the API server sends with a failed request, read by ErrorManager.
 */
public class RestError {

    private String message;

    /**
     * The server's message, or "" when the body has none, so ErrorManager falls back to its
     * no-network text.
     */
    public String getMessage() {
        return message != null ? message : "";
    }
}
