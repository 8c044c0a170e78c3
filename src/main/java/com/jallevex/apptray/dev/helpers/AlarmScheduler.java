/*
 * Schedules the alarms that drive tray preparation and widget refreshes, and starts the tray
 * service with the extras it reads. scheduleTrayAlarm asks TrayServiceLockScreen for the next
 * trigger, then sets or cancels one wake-up broadcast to OnTrayPrepAlarmReceiver.
 * scheduleWidgetRefresh works out the next refresh time from the config, stored preferences and
 * failure count. It passes that time to setWidgetRefreshAlarm, which records it and sets the
 * alarm. Set and cancel build their widget alarms with the same helper, so cancelling matches the
 * alarm set earlier for that widget type.
 */
package com.jallevex.apptray.dev.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.receiver.OnTrayPrepAlarmReceiver;
import com.jallevex.apptray.dev.widget.FiveAppsWidgetProvider;
import com.jallevex.apptray.dev.widget.WidgetProvider;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AlarmScheduler {

    /**
     * Widget type codes; the enabled check and the refresh intent both treat any value other than
     * TYPE_FIVE_APPS_WIDGET as the regular widget.
     */
    public static final class WidgetType {

        public static final int TYPE_WIDGET = 1;
        public static final int TYPE_FIVE_APPS_WIDGET = 2;
    }

    private final static String TAG = "AlarmScheduler";

    public static void scheduleTrayAlarm(Context context) {
        Intent alarmIntent = new Intent(context, OnTrayPrepAlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // each set replaces the previous prep alarm and the cancel below removes it.
        PendingIntent alarmPi = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final TrayServiceLockScreen.Trigger nextTrigger = TrayServiceLockScreen.getNextTriggerToPrepare(context, preferences);
        // With no trigger left to prepare, any pending prep alarm is cleared.
        if (nextTrigger == null) {
            am.cancel(alarmPi);
            return;
        }

        long scheduledTime = nextTrigger.getNextScheduledMillis();
        long lastTrayPrepAttempt = AppPreferences.getLastTrayPrepAttempt(preferences);
        long prepAttemptAgo = System.currentTimeMillis() - lastTrayPrepAttempt;
        long triggerAgo = System.currentTimeMillis() - scheduledTime;

        // If a prep attempt and the trigger time both lie within the last minute,
        // postpone the prep alarm by one minute.
        if (prepAttemptAgo < TimeUnit.MINUTES.toMillis(1) && triggerAgo < TimeUnit.MINUTES.toMillis(1)) {
            // Example: an attempt 20 s ago and a trigger time 30 s ago move the alarm to now plus
            // 60 s, instead of the past trigger time.
            scheduledTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
        }

        // Wake-up alarm that fires the tray prep receiver
        am.set(AlarmManager.RTC_WAKEUP, scheduledTime, alarmPi);
    }

    /**
     * Later steps override earlier ones: the config interval, then a disabled widget, then a
     * missing config, then failure backoff. Both widget types read the same last-fetch and
     * failure-count preferences.
     */
    public static void scheduleWidgetRefresh(Context context, int widgetType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean enabled =
                widgetType == WidgetType.TYPE_FIVE_APPS_WIDGET ?
                        AppPreferences.is5AppsWidgetEnabled(prefs)
                        : AppPreferences.isHomescreenWidgetEnabled(prefs); // So far only two widget types!

        Config config = MyApplication.from(context).configManager.getConfig();

        // This is the default value if config has not been loaded successfully yet, or has no
        // display settings
        int refreshIntervalInMins = (int) TimeUnit.HOURS.toMinutes(24);

        if (config != null && config.getToolbar() != null && config.getToolbar().getDisplaySettings() != null) {
            refreshIntervalInMins = config.getToolbar().getDisplaySettings().getWidgetRefreshIntervalMinutes();

            final int wifiRefreshIntervalMinutes = config.getToolbar().getDisplaySettings().getWifiWidgetRefreshIntervalMinutes();
            // The wifi interval wins only when it is positive and shorter, and the network is not
            // checked here; e.g. general 240 and wifi 60 give 60, while wifi 0 keeps 240.
            if (wifiRefreshIntervalMinutes > 0 && wifiRefreshIntervalMinutes < refreshIntervalInMins) {
                refreshIntervalInMins = wifiRefreshIntervalMinutes;
            }
        }

        // Raises any smaller configured or default value to the widget provider's minimum
        // interval.
        refreshIntervalInMins = Math.max(WidgetProvider.REFRESH_INTERVAL_MINUTES, refreshIntervalInMins);

        long lastWidgetRefreshMillis = AppPreferences.getHomescreenWidgetLastFetchAttempt(prefs);
        // With no recorded attempt the base is 0, so the result lies in the past and the RTC alarm
        // fires as soon as it is set.
        long nextWidgetRefresh = lastWidgetRefreshMillis + TimeUnit.MINUTES.toMillis(refreshIntervalInMins);

        // When the widget is disabled, check again in an hour
        if (!enabled) {
            nextWidgetRefresh = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
        }

        // Without a config, retry one minute after the planned time
        if (config == null) {
            // Starting from the later of the planned time and now keeps the retry at least one
            // minute ahead, even when the planned time has already passed.
            long start = Math.max(nextWidgetRefresh, System.currentTimeMillis());
            nextWidgetRefresh = start + TimeUnit.MINUTES.toMillis(1);
        }

        long backoffInMins = 0;
        int failureCount = AppPreferences.getHomescreenWidgetFailureCount(prefs);
        // A positive count replaces every earlier result with now plus the backoff, even for a
        // disabled widget; e.g. 3 failures give 45 min, 10 give 8 h and 20 give 1 day. At 30 or
        // more the method returns before any alarm is set or any time is stored.
        if (failureCount > 0) {
            // Back off on failures, up to 1 day
            if (failureCount < 7) {
                backoffInMins = failureCount * 15; // 15min, 30min, 45min, 1h, 1h15m, 1h30m
            } else if (failureCount < 15) {
                backoffInMins = TimeUnit.HOURS.toMinutes(8); // 8 hours
            } else if (failureCount < 30) {
                backoffInMins = TimeUnit.DAYS.toMinutes(1); // 1 day
            } else {
                // Too many failures: stop scheduling refreshes
                return;
            }

            nextWidgetRefresh = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(backoffInMins);
        }

        setWidgetRefreshAlarm(context, widgetType, nextWidgetRefresh);
    }

    /**
     * Stores the time before setting the alarm, under one key shared by both widget types. RTC,
     * unlike RTC_WAKEUP, does not wake a sleeping device, so delivery waits until the device is
     * awake.
     */
    public static void setWidgetRefreshAlarm(Context context, int widgetType, long nextWidgetRefresh) {
        PendingIntent pendingIntent = getWidgetRefreshIntent(context, widgetType);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppPreferences.setHomescreenWidgetNextScheduledRefresh(prefs, nextWidgetRefresh);

        alarmManager.set(AlarmManager.RTC, nextWidgetRefresh, pendingIntent);
    }

    /**
     * Starts the tray service in prepare mode and passes the payload map as a Serializable extra,
     * with the push intent extra explicitly null.
     */
    public static void startTrayPrepWithPush(Context context, HashMap<String, String> data) {
        Intent tsIntent = new Intent(context, TrayServiceLockScreen.class);
        tsIntent.putExtra("prepare_tray", true);
        tsIntent.putExtra("push_intent", (Parcelable) null);
        tsIntent.putExtra("push_payload", data);
        tsIntent.putExtra("notification_id", 1338);
        context.startService(tsIntent);
    }

    public static void startTrayFromTrigger(Context context, boolean fromNotification) {
        Intent tsIntent = new Intent(context, TrayServiceLockScreen.class);
        tsIntent.putExtra("tray_triggered", true);
        tsIntent.putExtra("from_notification", fromNotification);
        context.startService(tsIntent);
    }

    /**
     * Same prepare flag as startTrayPrepWithPush, but without the push extras.
     */
    public static void startTrayPrep(Context context) {
        Intent tsIntent = new Intent(context, TrayServiceLockScreen.class);
        tsIntent.putExtra("prepare_tray", true);
        context.startService(tsIntent);
    }

    /**
     * Rebuilds the identical PendingIntent, so only this widget type's alarm is cancelled.
     */
    public static void cancelWidgetRefreshAlarm(Context context, int widgetType) {
        PendingIntent pendingIntent = getWidgetRefreshIntent(context, widgetType);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private static PendingIntent getWidgetRefreshIntent(Context context, int widgetType) {
        Intent intent;
        if (widgetType == WidgetType.TYPE_FIVE_APPS_WIDGET) {
            intent = new Intent(context, FiveAppsWidgetProvider.class);
        } else {
            intent = new Intent(context, WidgetProvider.class);
        }
        // Action and category are part of intent matching, so set and cancel must add the same
        // ones. The component class keeps the two widget types' alarms apart even though they
        // share request code 0.
        intent.setAction("ACTION_RELOAD_WIDGET");
        intent.addCategory("auto_refresh");

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
