/*
 * Two tests of config fetches with no active network. In the first, the start-up fetch fails
 * without reaching the server, registers "configManager" as a connectivity listener and enables
 * ConnectivityChangeReceiver. When the network comes back, a connectivity broadcast starts
 * ConfigFetchService, which the test runs by hand. The fetch then succeeds, the listener is
 * removed and the receiver is disabled again. A later offline fetch with a stored config sets a
 * 12-hour retry alarm. The second test shows that, with no config at all, the retry alarm is set
 * one day ahead.
 */
package com.jallevex.apptray.dev.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.receiver.ConfigFetchService;
import com.jallevex.apptray.dev.receiver.ConnectivityChangeReceiver;
import com.jallevex.apptray.dev.receiver.OnConfigFetchAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** J7: a fetch tried offline enables ConnectivityChangeReceiver, which fetches when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class ConfigOfflineTest {
    private final List<ResultEvent> results = new ArrayList<>();

    public void onEvent(ResultEvent event) {
        results.add(event);
    }

    @Test
    public void offlineFetchWaitsForTheNetworkAndRunsWhenItReturns() throws Exception {
        Phone.startServer();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the phone appear offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        EventBus.getDefault().register(this, "onEvent");
        Phone.runUntil(() -> results.size() == 1);

        ComponentName receiver = new ComponentName(app, ConnectivityChangeReceiver.class);
        assertFalse(results.get(0).isSuccess());
        // No request at all may reach the server while the phone is offline.
        assertTrue(Phone.server.requests().isEmpty());
        assertTrue(AppPreferences.getNetworkConnectivityChangeListeners(prefs).contains("configManager"));
        // The app enables the receiver component only while it is waiting for the network.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));

        shadowOf(cm).setActiveNetworkInfo(network);
        // This is the broadcast the system sends on a network change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.runUntil(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConfigFetchService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is run here.
        Robolectric.buildService(ConfigFetchService.class, started).create().startCommand(0, 1);
        Phone.runUntil(() -> results.size() == 2);

        assertTrue(results.get(1).isSuccess());
        assertTrue(Phone.received("GET /api/2/config/pretos"));
        // The listener is removed once the fetch has run, so a later network change does not fetch
        // again.
        assertTrue(AppPreferences.getNetworkConnectivityChangeListeners(prefs).isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));

        // Offline again with a config: the retry also waits the shorter config interval (12 h).
        shadowOf(cm).setActiveNetworkInfo(null);
        long from = System.currentTimeMillis();
        app.configManager.fetchConfigNow();
        Phone.runUntil(() -> results.size() == 3);
        long at = Phone.alarmFor(OnConfigFetchAlarmReceiver.class).triggerAtTime;
        // The retry is 12 hours ahead, not the one day of the second test, because a config is now
        // stored; from and the current time bound the window.
        assertTrue(at >= from + TimeUnit.HOURS.toMillis(12) && at <= System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12));
        // This offline failure enables the receiver again as well.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void offlineFirstRunWithNoConfigSetsTheRetryAlarm() throws Exception {
        Phone.startServer();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Taken before the first load, as the lower bound for the retry alarm.
        long from = System.currentTimeMillis();
        EventBus.getDefault().register(this, "onEvent");
        Phone.runUntil(() -> results.size() == 1);

        // No config yet: the retry waits the default config interval (1 day).
        assertFalse(results.get(0).isSuccess());
        long at = Phone.alarmFor(OnConfigFetchAlarmReceiver.class).triggerAtTime;
        assertTrue(at >= from + TimeUnit.DAYS.toMillis(1) && at <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
    }
}
