package com.jallevex.apptray.dev.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.LogInterface;
import com.jallevex.apptray.dev.model.build.BuildParams;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Static utility class that sends log messages to the server.
 * Messages can be logged from any thread; on the main thread they are sent from an AsyncTask.
 */
public class RemoteLogger {

    //Public, static TAG for logging.
    public static final String tag = "d";

    //Private reference to store the application context. Used to build API endpoints.
    private static Context appContext;

    //Log Error callback; the result is ignored.
    private static final Callback<Void> errorCallback = new Callback<Void>() {
        @Override
        public void success(Void aVoid, Response response) {
        }

        @Override
        public void failure(RetrofitError error) {
        }
    };

    /**
     * Method to log a message to the Remote Logging API.
     * <p/>
     * Exceptions thrown on the calling thread are caught and suppressed.
     *
     * @param context <strong>Context</strong> instance used to to build the API endpoint reference.
     * @param message <strong>String</strong> representing the message being logged.
     */
    public static void logMessage(Context context, final String message) {
        try {
            // The application context is stored rather than the caller's context, so the static
            // field never holds an Activity.
            appContext = context.getApplicationContext();

            // On the main thread the send runs in an AsyncTask. Other threads send directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        sendLogMessage(message);
                        return null;
                    }
                }.execute();

            } else {
                sendLogMessage(message);
            }
        } catch (Exception ex) {
            // Logging failures are ignored
        }
    }

    private static void sendLogMessage(final String message) {
        // Without a network the message is dropped, not queued.
        if (NetworkUtils.isNetworkAvailable(appContext)) {
            final String applicationVersion = "1.9.1.9";
            APIRequester apiRequester = APIRequester.getInstance(appContext);

            // Unlike EventTagger there is no TOS gate, so messages are also sent before
            // acceptance. The release server is used until the TOS is accepted.
            boolean useReleaseServer = !MyApplication.from(appContext).isTosAccepted();

            RestAdapter adapter = APIRequester.buildRestAdapter(BuildParams.inst.getAppTapBaseURL(useReleaseServer));
            LogInterface logInterface = adapter.create(LogInterface.class);
            logInterface.error(
                    APIRequester.getPublisherID(),
                    APIRequester.getSiteID(),
                    APIRequester.getAppTapUserID(),
                    applicationVersion,
                    message,
                    errorCallback);
        }
    }

}
