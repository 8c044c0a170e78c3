package com.jallevex.apptray.dev.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.EventInterface;
import com.jallevex.apptray.dev.model.build.BuildParams;

import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Static utility class that sends tagged events to the server.
 * Events can be tagged from any thread; on the main thread they are sent from an AsyncTask.
 */
public class EventTagger {

    //Public, static TAG for logging.
    public static final String tag = "b";

    //Private reference to store the application context. Used to build API endpoints.
    private static Context appContext;

    //Callback passed to Retrofit; the result is ignored.
    private static final Callback<Void> tagCallback = new Callback<Void>() {
        @Override
        public void success(Void aVoid, Response response) {
        }

        @Override
        public void failure(RetrofitError error) {
        }
    };

    /**
     * Tags an event without extra info.
     * <p/>
     * Exceptions thrown while tagging are caught and suppressed.
     *
     * @param context     <strong>Context</strong> instance used to to build the API endpoint reference.
     * @param eventName   <strong>String</strong> representing the name of the event the user seeks to tag.
     */
    public static void tagEvent(Context context, final String eventName) {
        // A null info map means no event data is sent.
        tagEvent(context, eventName, null);
    }

    /**
     * Tags an event with the Event API. Nothing is sent unless the TOS is accepted and a user ID is known.
     * <p/>
     * Exceptions thrown while tagging are caught and suppressed.
     *
     * @param context     <strong>Context</strong> instance used to to build the API endpoint reference.
     * @param eventName   <strong>String</strong> representing the name of the event the user seeks to tag.
     * @param eventInfo   Map of key -> values associated with an event, may be null.
     */
    public static void tagEvent(Context context, final String eventName, final Map<String, String> eventInfo) {
        try {
            APIRequester apiRequester = APIRequester.getInstance(appContext);

            final MyApplication app = MyApplication.from(context);
            if (!app.isTosAccepted()) {
                return;
            }

            final String appTapUserId = apiRequester.getAppTapUserID();
            if (appTapUserId == null) {
                return;
            }
            // The application context is stored only after both checks pass. sendTag reads this
            // static field, so it must be set before the task starts.
            appContext = context.getApplicationContext();

            // On the main thread the send runs in an AsyncTask, keeping network work off the UI
            // thread. Other threads send directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        sendTag(eventName, eventInfo);
                        return null;
                    }
                }.execute();

            } else {
                sendTag(eventName, eventInfo);
            }
        } catch (Exception ex) {
            // Tagging failures are ignored
        }
    }

    private static void sendTag(final String eventName, final Map<String, String> eventInfo) {
        try {
            String eventData = null;
            // A null or empty map sends null event data rather than an empty JSON object.
            if (eventInfo != null && !eventInfo.isEmpty()) {
                final Gson gson = new GsonBuilder().disableHtmlEscaping().create(); // Disable html escaping (turns all "="'s into unicode)
                eventData = gson.toJson(eventInfo);
            }

            // Without a network the event is dropped, not queued.
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                APIRequester apiRequester = APIRequester.getInstance(appContext);

                // tagEvent returns early unless the TOS is accepted, so this flag is normally
                // false here.
                boolean useReleaseServer = !MyApplication.from(appContext).isTosAccepted();

                RestAdapter adapter = APIRequester.buildRestAdapter(BuildParams.inst.getAPIEndpointV1(useReleaseServer));
                EventInterface eventInterface = adapter.create(EventInterface.class);
                eventInterface.tagEvent(
                        APIRequester.getPublisherID(),
                        APIRequester.getSiteID(),
                        APIRequester.getAppTapUserID(),
                        APIRequester.getAppManagedUserID(),
                        eventName,
                        eventData,
                        tagCallback);
            }
        } catch (Exception ex) {
            // Failures are logged rather than rethrown, because this may run on an AsyncTask
            // thread.
            Log.e(tag, "Failed to tag an event.", ex);
        }
    }

}
