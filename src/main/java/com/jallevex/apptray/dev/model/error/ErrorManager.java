package com.jallevex.apptray.dev.model.error;

import android.content.Context;
import android.util.Log;

import com.apptap.appfinder.tracfone.R;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import retrofit.RetrofitError;

/**
 * Turns request failures into text shown to the user.
 */
public class ErrorManager {

    /**
     * Returns a readable message for the given request failure.
     *
     * @param spiceException
     *            The exception.
     * @param context
     *            The context.
     *
     */
    public static String captureException(SpiceException spiceException, Context context) {
        // Every path that finds no text ends with the no-network string. A Retrofit error without
        // a response, or any other exception type, ends there too.
        String message = "";

        if (spiceException instanceof NoNetworkException) {
            message = context.getString(R.string.exception_no_network_message);
        } else if (spiceException.getCause() instanceof RetrofitError) {

            RetrofitError retrofitError = (RetrofitError) spiceException.getCause();

            if (retrofitError.getResponse() != null) {
                RestError restError = null;
                try {
                    // The response body is parsed as RestError to get the server's message.
                    restError = (RestError) retrofitError.getBodyAs(RestError.class);
                } catch (RuntimeException e) {
                    // A body that is not the error JSON carries no message.
                }

                // An empty body parses to null: no message either.
                message = restError != null ? restError.getMessage() : "";
                // The log tag is the caller's context class, not this class.
                Log.e(context.getClass().getName(), "Error processing request: " + retrofitError.getUrl());
                Log.e(context.getClass().getName(), message);
            }
        }

        if (message.equals("")) {
            message = context.getString(R.string.exception_no_network_message);
        }
        return message;
    }
}
