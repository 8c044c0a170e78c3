/*
 * Places a widget while the config endpoint fails, sends a reload and checks that the retry alarm
 * is set one minute ahead. It then stores a config without display settings as the offline config,
 * fires that alarm, and checks that one load runs and that the next refresh is a day after the
 * attempt.
 */
package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.helpers.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** J12: without a config a reload is retried a minute later; a config without display settings refreshes daily. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class WidgetNoConfigTest {
    @Test
    public void withoutConfigTheReloadIsRetriedAndWithoutDisplaySettingsItRefreshesDaily() throws Exception {
        // Every config request fails, so the app has no config to build the widget from.
        Phone.startServer().fail("/api/2/config", "Config unavailable");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Widgets.place(WidgetProvider.class, 320, 250);
        Widgets.runWork();
        // Taken before the broadcast, so the one-minute alarm is compared against a time no later
        // than when it was set.
        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent("ACTION_RELOAD_WIDGET").setClass(app, WidgetProvider.class));
        // Broadcasts are delivered on the main looper, which has to be idled before the alarm can
        // be checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A five-second tolerance covers the time the broadcast takes to handle.
        assertTrue(Math.abs(Widgets.refreshAlarm(WidgetProvider.class).triggerAtTime - now - TimeUnit.MINUTES.toMillis(1)) < 5_000);

        // A config stored by an earlier run, without display settings: the retry reloads the widget.
        JsonObject config = JsonParser.parseString(Phone.sampleConfig()).getAsJsonObject();
        // Removes only the display settings and keeps the rest of the toolbar config.
        config.getAsJsonObject("toolbar").remove("displaySettings");
        // The JSON goes through Gson into the Config model, so it is stored as an earlier run
        // would have stored it.
        AppPreferences.saveOfflineConfig(prefs, new Gson().fromJson(config, com.jallevex.apptray.dev.model.app_configuration.Config.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(Widgets.refreshAlarm(WidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm queues exactly one widget job.
        assertEquals(1, Widgets.runWork());
        long attempt = AppPreferences.getHomescreenWidgetLastFetchAttempt(prefs);
        // With no display settings, the next refresh falls exactly 24 hours after the last fetch
        // attempt.
        assertEquals(attempt + TimeUnit.HOURS.toMillis(24), Widgets.refreshAlarm(WidgetProvider.class).triggerAtTime);
    }
}
