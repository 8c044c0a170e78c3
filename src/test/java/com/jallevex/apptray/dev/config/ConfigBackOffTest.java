/*
 * Runs the config fetch against a server that fails /api/2/config and checks the back-off after
 * each failure: the stored attempt number and when the fetch alarm is due. fireConfigAlarm fires
 * the OnConfigFetchAlarmReceiver alarm and expects it to start ConfigFetchService. It then runs
 * that service by hand and waits for the given total number of events. assertAlarmIn bounds the
 * alarm's trigger time. All three fetches land on the pretos path, and once the failure is lifted
 * the third fetch succeeds and resets the count.
 */
package com.jallevex.apptray.dev.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.receiver.ConfigFetchService;
import com.jallevex.apptray.dev.receiver.OnConfigFetchAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** J7: a failing server backs the fetch off by attempt number; the alarm retries through ConfigFetchService. */
@RunWith(RobolectricTestRunner.class)
public class ConfigBackOffTest {
    /**
     * Events in arrival order; the test and fireConfigAlarm both check them by index and by size.
     */
    private final List<ResultEvent> results = new ArrayList<>();
    private MyApplication app;

    public void onEvent(ResultEvent event) {
        results.add(event);
    }

    @Test
    public void serverErrorsBackOffByAttemptUntilAnAlarmFetchSucceeds() throws Exception {
        Phone.startServer().fail("/api/2/config", "Config unavailable");
        app = (MyApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        EventBus.getDefault().register(this, "onEvent");
        // Taken before the first fetch, as the lower bound for the first alarm.
        long start = System.currentTimeMillis();
        Phone.runUntil(() -> results.size() == 1);

        // The immediate first fetch failed: 30 minutes.
        assertFalse(results.get(0).isSuccess());
        assertEquals(1, AppPreferences.getConfigFetchAttemptNum(prefs));
        assertAlarmIn(start, TimeUnit.MINUTES.toMillis(30));

        // The alarm goes off as the system delivers it; the second failure waits 4 hours.
        start = fireConfigAlarm(2);
        assertFalse(results.get(1).isSuccess());
        assertEquals(2, AppPreferences.getConfigFetchAttemptNum(prefs));
        assertAlarmIn(start, TimeUnit.HOURS.toMillis(4));

        // The server recovers: the next alarm stores the config and resets the count.
        Phone.server.fail(null, null);
        fireConfigAlarm(3);
        assertTrue(results.get(2).isSuccess());
        assertEquals(0, AppPreferences.getConfigFetchAttemptNum(prefs));
        // The last update must be at or after the start of the successful fetch.
        assertTrue(AppPreferences.getConfigLastUpdate(prefs) >= start);
        // Three pretos requests, one for each fetch, successful or not.
        assertEquals(3, Phone.server.requests().stream().filter(l -> l.startsWith("GET /api/2/config/pretos")).count());
    }

    /**
     * The parameter is the total number of events to wait for; it hides the field, hence
     * this.results. The returned time is taken just before the service runs and serves as the
     * lower bound for the next alarm.
     */
    private long fireConfigAlarm(int results) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(Phone.alarmFor(OnConfigFetchAlarmReceiver.class));
        // Lets the receiver's queued work run before the started service is read.
        Phone.runUntil(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConfigFetchService.class.getName(), started.getComponent().getClassName());
        long start = System.currentTimeMillis();
        // Robolectric records the service intent but does not run the service, so it is built and
        // started here.
        Robolectric.buildService(ConfigFetchService.class, started).create().startCommand(0, 1);
        Phone.runUntil(() -> this.results.size() == results);
        return start;
    }

    private static void assertAlarmIn(long from, long delay) {
        long at = Phone.alarmFor(OnConfigFetchAlarmReceiver.class).triggerAtTime;
        // The alarm must lie between from plus delay and now plus delay, which allows for the time
        // the scheduling itself took. For example, with a 30-minute delay the trigger has to fall
        // inside that same window shifted by 30 minutes.
        assertTrue(at >= from + delay && at <= System.currentTimeMillis() + delay);
    }
}
