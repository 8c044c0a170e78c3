/*
 * Keeps one compact 4x1 home-screen widget showing its first message, taken either from the user's
 * cached messages or from a fresh recommendations request. onStart reads the widget id from the
 * start intent. When the config is loaded and the saved user is flagged for reload or has no
 * messages, onStart records the attempt time and sends the request with this service as the
 * Retrofit callback; otherwise it draws the cached messages at once. success stores the response's
 * tracking values, apps and messages on the user and draws them, while failure or an app-less
 * response bumps a failure counter and shows the empty view. The callbacks draw with the fields
 * set in onStart, so onStart must first run with a non-null intent.
 */
package com.jallevex.apptray.dev.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.widget.WidgetData;
import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.model.user.UserManager;
import com.jallevex.apptray.dev.model.widget.Message;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Provides the view and background behavior of the Compact Widget.
 */
public class CompactWidgetService extends Service implements Callback {

    private static final String LOG_TAG = "CompactWidgetService";

    /**
     * Set from the start intent's extra in onStart and read later by showMessages and
     * showEmptyState, so those must not run before onStart has taken a non-null intent.
     */
    private int widgetId;
    private AppWidgetManager widgetManager;
    /**
     * Static, so every instance shares the context set in onStart; the Retrofit callbacks read it
     * to open the default shared preferences.
     */
    private static Context appContext;
    private Handler handler;
    private String packageName;

    /**
     * Updates the widget after a fetch that returned no recommendations or failed.
     */
    private void showEmptyState() {
        // A fresh RemoteViews from the 4x1 layout with only the empty view made visible;
        // updateAppWidget replaces what the widget showed, so earlier message text is dropped.
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.discovery_app_widget_4x1);

        //Show the empty view.
        remoteViews.setViewVisibility(R.id.empty_view, View.VISIBLE);
        widgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Draws the first message of the list into the 4x1 layout and the list size as the count; a
     * null or empty list shows a count of 0 and hides the empty view without setting title,
     * description or click action.
     */
    private void showMessages(List<Message> messages) {
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.discovery_app_widget_4x1);
        remoteViews.setTextViewText(R.id.notification_count,
                String.valueOf(messages != null ? messages.size() : 0));
        remoteViews.setViewVisibility(R.id.empty_view, View.GONE);

        if (messages != null && messages.size() > 0) {
            // Only the first message is shown; for example, three messages give a count of "3" and
            // the first one's short title and tag line.
            Message message = messages.get(0);
            remoteViews.setTextViewText(R.id.message_title, message.getShortTitle());
            remoteViews.setTextViewText(R.id.message_desc, message.getTagLine());

            if (message.getOpenIn().equals("full-app")) {
                // Only messages whose open-in value is "full-app" get a click action, which opens
                // ExpandedActivity in a new task.
                Intent intent = new Intent(appContext, ExpandedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The data URI is the intent's own URI form, so its extras and flags become part
                // of what PendingIntent matching compares; FLAG_UPDATE_CURRENT then reuses a
                // matching PendingIntent with its extras replaced.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(R.id.view_message, pendingIntent);

            } else {
                message.getOpenIn().equals("browser");
            }
        }

        widgetManager.updateAppWidget(widgetId, remoteViews);
    }


    @Override
    public void failure(RetrofitError error) {
        // Request failures share one failure counter with the app-less response case in success.
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(CompactWidgetService.appContext);
        AppPreferences.incrementHomescreenWidgetFailureCount(sharedPreferences);

        // A null error logs a fixed text instead of its message.
        String reason = (error != null)? error.getMessage() : "No error reason given.";
        Log.e(LOG_TAG, reason);
        showEmptyState();

        // Stops the service once the widget shows the empty state; unlike the call in onStart,
        // this stop does not depend on a start id.
        stopSelf();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        widgetManager = AppWidgetManager.getInstance(getApplicationContext());

        // With a null intent there is no widget id to read, so nothing is fetched or drawn, no
        // refresh alarm is scheduled and the service is not stopped here.
        if (intent == null) {
            return;
        }

        //Cache the application context.
        handler = new Handler();
        appContext = getApplicationContext();

        //Retrieve the widget to update.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        packageName = getApplicationContext().getPackageName();

        //Whether the reload was requested by the refresh button.
        boolean isRefreshButtonPressed = "refresh_button".
                equals(intent.getStringExtra("reload_reason"));

        //Get the user and update the widget.
        UserManager userManager = UserManager.getInstance(getApplicationContext());
        // A fetch is needed when the saved user is flagged for reload or has no cached messages;
        // success clears that flag, so later starts draw the cache instead.
        boolean isReloadRequired = userManager.getUser().isReloadWidget();
        List<Message> messages = userManager.getUser().getMessages();
        boolean isEmpty = ((messages == null) || (messages.size() == 0));

        //Only update the widget once the server config is available.
        if (MyApplication.from(getApplicationContext()).configManager.getConfig() != null) {
            // Without a loaded config neither branch runs, but the refresh alarm below is still
            // scheduled.
            if (isReloadRequired || isEmpty) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(appContext);
                // The attempt time is stored before the request goes out, so it marks when
                // fetching started even if the request later fails.
                AppPreferences.setHomescreenWidgetLastFetchAttempt(sharedPreferences, System.currentTimeMillis());
                // The request runs asynchronously with this service as its callback; success or
                // failure then draws the widget and calls stopSelf again.
                APIRequester.callWidgetAppRecommendationsRequest(getApplicationContext(),
                        "homescreen_widget",
                        isRefreshButtonPressed, 10, this);
            } else {
                showMessages(messages);
            }
        }

        //Schedule an alarm for the next refresh.
        AlarmScheduler.scheduleWidgetRefresh(getApplicationContext(), AlarmScheduler.WidgetType.TYPE_WIDGET);

        // Requests a stop for this start only, right after the request has been issued and the
        // alarm scheduled.
        stopSelf(startId);
        super.onStart(intent, startId);
    }

    @Override
    public void success(Object appRecommendations, Response response) {
        // The callback is raw, so the result arrives as Object and is cast to WidgetData; a
        // response counts as a success only when it holds at least one app.
        WidgetData recommendations = (WidgetData) appRecommendations;

        //If we have data to show, update the widget. Otherwise, show the empty view.
        if ((recommendations != null) && (recommendations.getApps() != null) && !recommendations.getApps().isEmpty()) {

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(CompactWidgetService.appContext);
            // A successful fetch resets the failure count and records the success time, the
            // counterparts of the attempt time written in onStart.
            AppPreferences.resetWidgetFailureCount(sharedPreferences);

            //If the recommendations are returned with apps, assume the request was successful.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CompactWidgetService.appContext);
            AppPreferences.setHomescreenWidgetLastFetchSuccess(sharedPreferences, System.currentTimeMillis());

            //Store the impr URL and the next token.
            PreferenceManager.getDefaultSharedPreferences(CompactWidgetService.appContext).edit()
                    .putString("PREFERENCE_IMPR_URL", recommendations.getImprURL()).apply();
            // Stores the impression URL and next token from this response, overwriting those of
            // the previous fetch.
            AppPreferences.setNextToken(PreferenceManager.getDefaultSharedPreferences(CompactWidgetService.appContext),
                    recommendations.getNextToken());

            // Messages are drawn from the fresh response even when it carries none while apps are
            // present, which shows a count of 0.
            showMessages(recommendations.getMessages());


            //Save the apps and messages for later.
            UserManager userManager = UserManager.getInstance(getApplicationContext());
            User user = userManager.getUser();
            user.setAppsList(recommendations.getApps());
            user.setMessages(recommendations.getMessages());
            // Clearing the reload flag lets the next onStart draw the saved messages without
            // fetching, as long as that list is not empty.
            user.setReloadWidget(false);
            userManager.saveUser(user);

        } else {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(CompactWidgetService.appContext);
            // An app-less or null response is counted the same way as a request failure.
            AppPreferences.incrementHomescreenWidgetFailureCount(sharedPreferences);

            //If there are no recommendations, something unexpected happened on the server.
            Log.e(LOG_TAG, "The server failed to return any app recommendations.");
            showEmptyState();
        }

        stopSelf();
    }
}
