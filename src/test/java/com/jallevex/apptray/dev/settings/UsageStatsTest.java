/*
 * Drives the usage-stats switch on the recommendations settings screen from start to finish. The
 * test allows the usage-stats app op and seeds two daily usage records. It then opens the settings
 * screen from the main window and toggles the switch through the usage-access round trip in
 * switchUsage. The first toggle must leave a daily alarm aimed at TimedUsageStatsService, and
 * broadcasting that alarm's intent must POST a usage_stats event. The second toggle must remove
 * the alarm, so usageAlarm returns null.
 */
package com.jallevex.apptray.dev.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.TimedUsageStatsService;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.RecommendationsSettingsActivity;
import com.jallevex.apptray.dev.fragment.RecommendationsSettingsFragment;
import com.jallevex.apptray.dev.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.concurrent.TimeUnit;

/** J17: the usage-stats switch arms the daily TimedUsageStatsService alarm, which reports the day's usage. */
@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

    @Test
    public void usageSwitchArmsTheDailyReportThatSendsTheDaysUsage() throws Exception {
        Phone.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // Sets the usage-stats app op to allowed for this app's uid and package, so the
        // usage-access permission reads as granted when the switch checks it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Both records span 0 to Long.MAX_VALUE, so any query window overlaps them. Chatter has
        // 600000 ms (ten minutes) in the foreground and idle has zero. The expected eventData
        // names only chatter, so a package with zero foreground time must not appear in the
        // report.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.chatter").setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setTotalTimeInForeground(600000).build());
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.idle").setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setTotalTimeInForeground(0).build());

        ExpandedActivity window = Screens.mainWindowWithTermsAccepted();
        Screens.fragment(window, SettingsFragment.class).getView().findViewById(R.id.my_app_recos).performClick();
        // Robolectric records started activities without launching them, so the intent started by
        // the my_app_recos click is replayed into a real activity built through setup.
        RecommendationsSettingsActivity activity = Robolectric.buildActivity(RecommendationsSettingsActivity.class,
                shadowOf(window).getNextStartedActivity()).setup().get();
        RecommendationsSettingsFragment screen = Screens.fragment(activity, RecommendationsSettingsFragment.class);

        switchUsage(screen, activity);
        ShadowAlarmManager.ScheduledAlarm alarm = usageAlarm();
        assertNotNull(alarm);
        // The alarm repeats once a day: TimeUnit.DAYS.toMillis(1) is 86,400,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(1), alarm.interval);

        // The alarm is fired by hand by broadcasting the intent saved in its PendingIntent.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        // The match needs the "POST /api/1/event " prefix, event=usage_stats, and eventData with
        // chatter's foreground time as the string "600000" and no entry for idle.
        Phone.runUntil(() -> Phone.server.requests().stream().anyMatch(line -> line.startsWith("POST /api/1/event ")
                && line.contains("event=usage_stats") && line.contains("eventData={\"com.example.chatter\":\"600000\"}")));

        // A second tap goes through the same usage-access round trip and turns reporting off.
        switchUsage(screen, activity);
        assertNull(usageAlarm());
    }

    /** Taps the usage switch; the usage-access settings open and the user comes back. */
    private static void switchUsage(RecommendationsSettingsFragment screen, Activity activity) {
        Screens.row(screen, "use_apps_usge_info").findViewById(R.id.switchWidget).performClick();
        // Running the main looper lets posted work from the click start the usage-access activity
        // for result before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult access = shadowOf(activity).getNextStartedActivityForResult();
        // The tap must send the user to Settings.ACTION_USAGE_ACCESS_SETTINGS instead of flipping
        // the switch directly.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, access.intent.getAction());
        // Returning RESULT_OK plays the user coming back from settings, and the following idle
        // lets the fragment handle the result before the caller inspects alarms.
        shadowOf(activity).receiveResult(access.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first scheduled alarm whose saved intent names TimedUsageStatsService as its
     * component class, or null. Intents without a component are skipped before getClassName is
     * called.
     */
    private static ShadowAlarmManager.ScheduledAlarm usageAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(TimedUsageStatsService.class.getName())) {
                return alarm;
            }
        }
        return null;
    }
}
