/*
 * Loads a config whose refresh intervals are 120 minutes on mobile data and 30 on Wi-Fi while the
 * phone is on mobile data. It then cancels the fetch alarm as a reboot would and sends
 * BOOT_COMPLETED, which must set the alarm again from the stored last update time. With the last
 * update moved 31 minutes back, firing the alarm on mobile data only reschedules it 30 minutes
 * ahead. The same alarm fired on Wi-Fi starts ConfigFetchService, which the test runs by hand. The
 * steps share one ShadowAlarmManager and depend on the stored last update, so their order matters.
 */
package com.jallevex.apptray.dev.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** J7: the config alarm set after a load, re-armed at boot, rescheduling or fetching by the stored intervals. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScheduleTest {
    private final List<ResultEvent> results = new ArrayList<>();

    public void onEvent(ResultEvent event) {
        results.add(event);
    }

    @Test
    public void bootRearmsTheAlarmWhichFetchesOnlyOnceTheStoredIntervalHasPassed() throws Exception {
        JsonObject config = JsonParser.parseString(Phone.sampleConfig()).getAsJsonObject();
        JsonObject settings = config.getAsJsonObject("toolbar").getAsJsonObject("displaySettings");
        settings.addProperty("configurationUpdateIntervalMinutes", 120);
        settings.addProperty("wifiConfigurationUpdateIntervalMinutes", 30);
        Phone.startServer(config.toString(), Phone.sampleApps());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network with subtype 0 that is marked available, so the mobile
        // interval applies.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        EventBus.getDefault().register(this, "onEvent");
        Phone.runUntil(() -> results.size() == 1);
        // The first load's stored time is the base from which the boot alarm is computed.
        long loaded = AppPreferences.getConfigLastUpdate(prefs);
        long halfHour = TimeUnit.MINUTES.toMillis(30);

        // A reboot clears the alarms; the boot broadcast sets the next fetch (the shorter interval) again.
        ShadowAlarmManager.ScheduledAlarm alarm = Phone.alarmFor(OnConfigFetchAlarmReceiver.class);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.runUntil(() -> true);
        // Exact equality shows the boot alarm is computed from the stored last update plus 30
        // minutes, not from the current time.
        assertEquals(loaded + halfHour, Phone.alarmFor(OnConfigFetchAlarmReceiver.class).triggerAtTime);

        // 31 minutes later on mobile data: only the Wi-Fi interval has passed, so it reschedules.
        AppPreferences.setConfigLastUpdate(prefs, loaded - TimeUnit.MINUTES.toMillis(31));
        long fired = System.currentTimeMillis();
        alarms.fireAlarm(Phone.alarmFor(OnConfigFetchAlarmReceiver.class));
        Phone.runUntil(() -> true);
        // Null means the receiver started no service this time.
        assertNull(shadowOf(app).getNextStartedService());
        long next = Phone.alarmFor(OnConfigFetchAlarmReceiver.class).triggerAtTime;
        // The new alarm is 30 minutes from the time of firing, bounded by the firing time and the
        // current time.
        assertTrue(next >= fired + halfHour && next <= System.currentTimeMillis() + halfHour);

        // On Wi-Fi the same alarm starts ConfigFetchService, which fetches.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        alarms.fireAlarm(Phone.alarmFor(OnConfigFetchAlarmReceiver.class));
        Phone.runUntil(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConfigFetchService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ConfigFetchService.class, started).create().startCommand(0, 1);
        Phone.runUntil(() -> results.size() == 2);
        assertTrue(results.get(1).isSuccess());
        // The second pretos request comes only from the alarm fired on Wi-Fi.
        assertEquals(2, Phone.server.requests().stream().filter(l -> l.startsWith("GET /api/2/config/pretos")).count());
    }
}
