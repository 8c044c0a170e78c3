/*
 * Drives a home-screen widget from system broadcasts and leaves the data loading to a service.
 * onUpdate and onAppWidgetOptionsChanged compute a layout config for each widget's size and call
 * setupWidget, which starts the service for that widget id and draws a placeholder with the empty
 * view showing. onReceive handles the "ACTION_RELOAD_WIDGET" broadcast: an auto refresh may first
 * be turned into a rescheduled alarm by the Wi-Fi interval rule, then the terms, enabled flag,
 * config and installed-app checks can each stop the reload before the saved user is flagged for
 * reload and the service is started. The protected hooks for widget type, layout, enabled
 * preference, app count and service class let subclasses reuse this flow for other widget sizes.
 */
package com.jallevex.apptray.dev.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.activity.SplashActivity;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.helpers.EventTagger;
import com.jallevex.apptray.dev.helpers.NetworkUtils;
import com.jallevex.apptray.dev.helpers.WidgetLayoutCalculator;
import com.jallevex.apptray.dev.helpers.WidgetLayoutConfig;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.model.user.UserManager;
import com.jallevex.apptray.dev.model.widget.App;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Home screen app widget provider that sets up the widget and starts its service.
 */
public class WidgetProvider extends AppWidgetProvider {
    private static final String TAG = "WidgetProvider";
    /**
     * Fifteen minutes when the build runs in test mode, otherwise sixty; it is evaluated once,
     * when the class loads.
     */
    public static final int REFRESH_INTERVAL_MINUTES = BuildParams.inst.getTestMode()? 15 : 60;

    /**
     * Sets the widget call out message if it exists in the Config.
     * Otherwise, the default string resource is used.
     *
     * @param context      The application context.
     * @param remoteViews  The remote views to modify.
     */
    public static void setCallOutMessage(Context context, RemoteViews remoteViews) {
        // Leaves the view untouched when config, toolbar or display settings are missing, so the
        // layout's own text stays.
        Config config = MyApplication.from(context).configManager.getConfig();
        if (config != null && config.getToolbar() != null && config.getToolbar().getDisplaySettings() != null) {
            // Update the call out message
            String widgetCallOutMessage = StringUtils.trimToNull(config.getToolbar().getDisplaySettings()
                    .getWidgetCallOutMessage());

            // trimToNull turns a blank or whitespace-only server message into null, so it also
            // falls back to the string resource.
            if (widgetCallOutMessage == null) {
                widgetCallOutMessage = context.getString(R.string.view_more_apps);
            }

            if (widgetCallOutMessage != null)
                remoteViews.setTextViewText(R.id.view_more_apps_message, widgetCallOutMessage);
        }
    }

    /**
     * Fetched on first use in onReceive and fetched again before reload and update work.
     */
    private UserManager userManager;
    /**
     * Holds the last service intent built by setupWidget or onReceive; each path builds a new one
     * before starting the service.
     */
    private Intent serviceIntent;

    private void setupWidget(WidgetLayoutConfig layoutConfig,
                             Context context,
                             AppWidgetManager appWidgetManager,
                             int appWidgetId,
                             String reloadReason) {
        // The layout comes from createRemoteViews, so subclasses get their own layout on the same
        // setup path.
        RemoteViews remoteViews = createRemoteViews(context);

        serviceIntent = createServiceIntent(context);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the intent's own URI into its data makes the widget id part of the intent's
        // identity, so intents for different widgets do not compare equal; the reload reason is
        // added afterwards and is not part of that URI.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        if (reloadReason != null) {
            serviceIntent.putExtra("reload_reason", reloadReason);
        }

        // From Android O, background service starts are restricted, so the work goes through
        // JobIntentService with the widget type as job id; older versions start the service
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "setupWidgetForRows(): Enqueuing work for class: " + getServiceClass());
            JobIntentService.enqueueWork(context, getServiceClass(), getWidgetType(), serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        remoteViews.setViewVisibility(R.id.widget_title_bar, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_title_bar_small, View.GONE);
        // Rows are INVISIBLE rather than GONE so they keep their space while the service fills
        // them; the banner keeps its space only when the layout config shows one.
        remoteViews.setViewVisibility(R.id.top_row, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.bottom_row, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.banner_container, layoutConfig.showBanner ? View.INVISIBLE : View.GONE);
        remoteViews.setViewVisibility(R.id.view_more_apps, layoutConfig.showViewMoreCallout ? View.VISIBLE : View.GONE);
        remoteViews.setViewVisibility(R.id.empty_view, View.VISIBLE); // Show the empty view until the data loads.

        // If there are no rows, hide the rest of the content except the banner (if present) and view more callout.
        if (layoutConfig.showViewMoreCallout && !layoutConfig.showBanner && layoutConfig.rowCount <= 0) {
            // Example: a config with the callout on, no banner and a row count of 0 collapses the
            // whole app panel, leaving the title bar and the callout.
            remoteViews.setViewVisibility(R.id.app_content_panel, View.GONE);
        }

        // Update widget title
        setWidgetTitle(context, remoteViews);

        // Update the call out message taken from the remote configuration.
        setCallOutMessage(context, remoteViews);

        Log.d(TAG, "Setup widget for widget layout config " + layoutConfig);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Sets the widget title taken from the Config.
     * Otherwise the default title string resource is used.
     *
     * @param context A reference to a context object.
     * @param remoteViews The remote view to modify.
     */
    private static void setWidgetTitle(Context context, RemoteViews remoteViews) {
        // As with the call-out message, nothing is set when config parts are missing; a blank
        // server title, or a build that disallows server titles, falls back to the string
        // resource.
        Config config = MyApplication.from(context).configManager.getConfig();
        if (config != null && config.getToolbar() != null && config.getToolbar().getDisplaySettings() != null) {
            // Update widget title
            String widgetTitle = StringUtils.trimToNull(config.getToolbar().getDisplaySettings().getWidgetTitle());

            if (widgetTitle == null || !BuildParams.inst.getUseWidgetTitleFromServerConfig()) {
                widgetTitle = context.getString(R.string.widget_title);
            }

            if (widgetTitle != null) {
                remoteViews.setTextViewText(R.id.widget_title_text, widgetTitle);
            }
        }
    }

    /**
     * Base hooks for the four-app home-screen widget, each overridden by FiveAppsWidgetProvider;
     * the widget type also serves as the alarm type and the JobIntentService job id.
     */
    protected int getWidgetType() {
        return AlarmScheduler.WidgetType.TYPE_WIDGET;
    }

    protected RemoteViews createRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(),
                R.layout.discovery_app_widget);
    }

    protected void setWidgetActive(SharedPreferences settings, boolean enable) {
        AppPreferences.setHomescreenWidgetEnabled(settings, enable);
    }

    protected boolean isWidgetActive(SharedPreferences settings) {
        return AppPreferences.isHomescreenWidgetEnabled(settings);
    }

    protected int getMaxApps() {
        return 4;
    }

    /**
     * createServiceIntent and getServiceClass must name the same service, since one builds the
     * intent and the other is the class passed to enqueueWork with it.
     */
    protected Intent createServiceIntent(Context context) {
        return new Intent(context, WidgetService.class);
    }

    protected Class getServiceClass() {
        return WidgetService.class;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Any exception, whether from the layout calculator or from starting the service, is
        // swallowed, leaving the widget as it was last drawn.
        try {
            super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

            // -1 is passed on when the options bundle has no max height.
            int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);

            WidgetLayoutConfig layoutConfig =
                    WidgetLayoutCalculator.getWidgetLayoutConfigForHeight(context,
                            appWidgetId, getMaxApps(), maxHeight);

            // The resize carries "widget_resize" to the service as its reload_reason extra.
            Log.d(TAG, "config after resize: " + layoutConfig);

            // Rebuild the widget for its new size.
            setupWidget(layoutConfig, context, appWidgetManager, appWidgetId, "widget_resize");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            // Nothing beyond the base behavior runs when instances are deleted, and exceptions are
            // ignored.
            super.onDeleted(context, appWidgetIds);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance of this provider is removed: it cancels this type's refresh
        // alarm, drops the "widgetService" network feature, logs the event and clears the enabled
        // flag, so later reloads only reschedule until a refresh-button press turns it back on.
        try {
            // Cancel the tasks
            AlarmScheduler.cancelWidgetRefreshAlarm(context, getWidgetType());
            NetworkUtils.removeFeature(context, "widgetService");

            //Track the event.
            EventTagger.tagEvent(context, "homescreen_widget_disabled");
            // Mark widget inactive
            setWidgetActive(PreferenceManager.getDefaultSharedPreferences(context), false);
        } catch (Exception ignored) {
        }
    }


    /**
     * Fires when the first instance of the widget is enabled.
     *
     * @param context  A reference to the application context.
     */
    @Override
    public void onEnabled(final Context context) {
        try {
            //Track the event.
            Handler handler = new Handler();
            // The enabled event is tagged 500 ms later through a Handler on the current thread's
            // looper, while the enabled flag is set at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventTagger.tagEvent(context, "homescreen_widget_enabled");
                }
            }, 500);

            // mark widget active
            setWidgetActive(PreferenceManager.getDefaultSharedPreferences(context), true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            Log.d(TAG, "onReceive(): Action = " + intent.getAction());
            Log.d(TAG, "onReceive(): Categories = " + (intent.getCategories() != null ? StringUtils.join(
                    intent.getCategories(), ", ") : "null"));
            Log.d(TAG, "onReceive(): Data = " + intent.getDataString());

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Read first, because a refresh-button reload may flip it to true just below.
            boolean isEnabled = isWidgetActive(sharedPreferences);

            // A refresh-button press on a disabled widget re-enables it, so the reload further
            // down proceeds instead of only rescheduling.
            if (!isEnabled && intent.getAction().equals("ACTION_RELOAD_WIDGET") &&
                    (intent.getCategories() != null && intent.getCategories().contains(
                            "refresh_button"))) {
                // Mark it enabled in preferences.
                isEnabled = true;
                setWidgetActive(sharedPreferences, isEnabled);
            }

            boolean isAutoRefresh = ((intent.getCategories() != null && intent.getCategories().contains(
                    "auto_refresh")));

            // Check whether an auto-refresh should be rescheduled
            if (intent.getAction().equals("ACTION_RELOAD_WIDGET") && isAutoRefresh) {

                // Without config, toolbar or display settings, the reload below goes ahead.
                Config config = MyApplication.from(context).configManager.getConfig();
                if (config != null && config.getToolbar() != null && config.getToolbar().getDisplaySettings() != null) {
                    // Both intervals come from the config in minutes and are compared, in
                    // milliseconds, with the time since the stored last fetch attempt.
                    long currentTimeMillis = System.currentTimeMillis();
                    long lastWidgetFetchAttempt = AppPreferences.getHomescreenWidgetLastFetchAttempt(sharedPreferences);

                    // Set refresh intervals taken from the config
                    long refreshIntervalMillis = TimeUnit.MINUTES
                            .toMillis(config.getToolbar().getDisplaySettings().getWidgetRefreshIntervalMinutes());
                    long wifiRefreshIntervalMillis = TimeUnit.MINUTES
                            .toMillis(config.getToolbar().getDisplaySettings().getWifiWidgetRefreshIntervalMinutes());

                    if (wifiRefreshIntervalMillis > 0 &&
                            wifiRefreshIntervalMillis < refreshIntervalMillis &&
                            currentTimeMillis - lastWidgetFetchAttempt < refreshIntervalMillis &&
                            !NetworkUtils.isOnWifi(context)) {
                        // If there is a preference for a faster refresh interval on wifi and
                        // the current network is not Wi-Fi and
                        // we haven't exceeded the refresh interval since the last refresh
                        // then we calculate the next alarm time
                        //  using the wifiRefreshIntervalMillis
                        long nextWifiRefreshTime = currentTimeMillis + wifiRefreshIntervalMillis;
                        long nextRefreshTime = lastWidgetFetchAttempt + refreshIntervalMillis;
                        // Example with a 60-minute standard and a 15-minute Wi-Fi interval, off
                        // Wi-Fi: with the last attempt 20 minutes ago the Wi-Fi time is now+15 and
                        // the standard time is now+40, so the alarm is set for now+15; with the
                        // last attempt 50 minutes ago the standard time, now+10, wins. On Wi-Fi,
                        // after 60 or more minutes, or with a Wi-Fi interval of 0, the reload goes
                        // ahead instead.
                        long nextAlarmTime = nextWifiRefreshTime <= nextRefreshTime
                                ? nextWifiRefreshTime
                                : nextRefreshTime;

                        Log.d(TAG, "Re-schedule Widget Refresh Alarm: Last Refresh = " +
                                DateFormat.format("yyyy-MM-dd kk:mm:ss z", lastWidgetFetchAttempt)
                                + " Next Refresh = " + DateFormat.format("yyyy-MM-dd kk:mm:ss z", nextAlarmTime)
                                + " Standard Interval Min = " + TimeUnit.MILLISECONDS.toMinutes(refreshIntervalMillis)
                                + " Wifi Interval Min= " + TimeUnit.MILLISECONDS.toMinutes(wifiRefreshIntervalMillis));

                        AlarmScheduler.setWidgetRefreshAlarm(context, getWidgetType(), nextAlarmTime);
                        // Returning here skips super.onReceive as well as the reload.
                        return;
                    }
                }
            }

            if (userManager == null) {
                userManager = UserManager.getInstance(context);
            }

            // The base class dispatches standard widget actions such as update, options change,
            // deleted, enabled and disabled to the callbacks in this class.
            super.onReceive(context, intent);

            if (intent.getAction() == null) {
                Log.e(TAG, "onReceive called without action.");
                return;
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            if (intent.getAction().equals("ACTION_RELOAD_WIDGET")) {
                boolean isRefreshButtonPressed = ((intent.getCategories() != null && intent.getCategories().contains(
                        "refresh_button")));

                // A refresh-button press before the terms are accepted opens SplashActivity,
                // marked as launched from the widget, instead of reloading; no alarm is scheduled
                // on this path.
                if (isRefreshButtonPressed && !MyApplication.from(context).isTosAccepted()) {
                    Intent accessRequiredIntent = new Intent(context, SplashActivity.class);
                    accessRequiredIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    accessRequiredIntent.setData(Uri.parse(accessRequiredIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    accessRequiredIntent.putExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", true);
                    accessRequiredIntent.putExtra("EXTRA_LAUNCH_SOURCE",
                            "REFRESH_BUTTON");

                    context.startActivity(accessRequiredIntent);
                    return;
                }

                // If the widget is not enabled, only schedule the next refresh.
                if (!isEnabled)
                {
                    // A disabled widget keeps its refresh alarm going but draws and fetches
                    // nothing.
                    AlarmScheduler.scheduleWidgetRefresh(context, getWidgetType());
                    return;
                }

                // Wait for config to be ready before trying to refresh.
                if (MyApplication.from(context).configManager.getConfig() == null) {
                    // ensureConfig is asked to load the config while this reload is dropped; the
                    // rescheduled alarm retries later.
                    MyApplication.from(context).configManager.ensureConfig();

                    // Schedule next refresh.
                    AlarmScheduler.scheduleWidgetRefresh(context, getWidgetType());
                    return;
                }

                // Refresh the user object in case the apps list changed
                userManager = UserManager.getInstance(context);

                // Check if the new app is already in the apps list.
                if (intent.getCategories() != null && intent.getCategories().contains(
                        "app_installed")) {
                    // An app-install broadcast reloads only when the installed app's id is already
                    // in the saved apps list; a missing id matches no app, so that broadcast
                    // returns without reloading or rescheduling.
                    String newAppId = intent.getStringExtra("new_app_id");

                    boolean isNewAppInList = false;

                    List<App> appsList = userManager.getUser().getAppsList();
                    if (appsList != null) {
                        for (App app : appsList) {
                            if (app.getId().equals(newAppId)) {
                                isNewAppInList = true;

                                Log.d(TAG, "onReceive() New Installed App Found on Current Apps List: " + app.getId());

                                break;
                            }
                        }
                    }

                    if (!isNewAppInList) {
                        return;
                    }
                }

                RemoteViews remoteViews = createRemoteViews(context);

                // getClass() names the actual provider subclass, so the placeholder goes to every
                // instance of this widget type and to no other type.
                ComponentName componentName = new ComponentName(context, getClass());
                remoteViews.setViewVisibility(R.id.empty_view, View.VISIBLE);

                //Update the title.
                setWidgetTitle(context, remoteViews);

                // Update the call out message.
                setCallOutMessage(context, remoteViews);

                AppWidgetManager.getInstance(context).updateAppWidget(AppWidgetManager
                        .getInstance(context)
                        .getAppWidgetIds(componentName), remoteViews);

                // The first category becomes the reload reason; with several categories, which one
                // comes first depends on the set's iteration order. Example: a broadcast carrying
                // only "refresh_button" yields that reason.
                String reloadReason = (intent.getCategories() != null && !intent.getCategories().isEmpty())?
                        intent.getCategories().iterator().next() : null;
                User user = userManager.getUser();
                // The saved user is flagged for reload before the service starts, so a service
                // that checks this flag fetches instead of reusing cached lists.
                user.setReloadWidget(true);
                userManager.saveUser(user);

                // Defaults to 0 when the broadcast carries no widget id, not to
                // INVALID_APPWIDGET_ID.
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                serviceIntent = createServiceIntent(context);
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                if (reloadReason != null) {
                    serviceIntent.putExtra("reload_reason", reloadReason);
                }

                // Here the data URI is built after the reload reason is added, so it carries both
                // the widget id and the reason, unlike in setupWidget.
                serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.i(TAG, "onReceive(): Enqueuing work for class: " + getServiceClass());
                    JobIntentService.enqueueWork(context, getServiceClass(), getWidgetType(), serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            // Any failure in the handler is logged with the action and not rethrown.
            Log.e(TAG, "Failed to handle an intent: action = " + intent.getAction(), e);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id is set up in its own try block, so one failing widget does not stop the
        // rest.
        try {
            // Update each widget.
            for (int appWidgetId : appWidgetIds) {

                // Reset RELOAD_WIDGET flag.
                if (UserManager.getInstance(context).getUser() == null) {
                    // When no user is stored a new User is saved; otherwise the stored user's
                    // reload flag is cleared and saved.
                    UserManager.getInstance(context).saveUser(new User());
                } else {
                    UserManager.getInstance(context).getUser().setReloadWidget(false);
                    UserManager.getInstance(context).saveUser(UserManager.getInstance(context).getUser());
                }

                try {
                    userManager = UserManager.getInstance(context);

                    // The layout config depends on the widget's current size and on getMaxApps;
                    // setupWidget then gets a null reload reason, so regular updates send no
                    // reload_reason extra.
                    WidgetLayoutConfig layoutConfig =
                            WidgetLayoutCalculator.getWidgetLayoutConfig(context, appWidgetId, getMaxApps());

                    User user = userManager.getUser();
                    if(user != null) {
                        user.setReloadWidget(false);
                        userManager.saveUser(user);
                    }

                    Log.d(TAG, "Update app widget for widget layout config " + layoutConfig);

                    setupWidget(layoutConfig, context, appWidgetManager, appWidgetId, null);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }
}
