/*
 * Walks one widget through losing the network, getting it back through an update broadcast, a
 * refresh while offline that waits for the network, the reload on Wi-Fi, and finally removal of
 * the last widget. The connection is switched by setting the shadow ConnectivityManager's active
 * network.
 */
package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.receiver.ConnectivityChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J12: the no-network state, waiting for the network, a start without widget id, and removing the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class WidgetOfflineTest {
    @Test
    public void offlineWidgetShowsNoNetworkAndReloadsWhenTheNetworkReturns() throws Exception {
        MyApplication app = Widgets.startAccepted(Phone.sampleConfig(), Widgets.apps(12));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the original connection so it can be restored later.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // A null active network means no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        int id = Widgets.place(WidgetProvider.class, 320, 250);
        Widgets.runWork();
        assertTrue(Widgets.visible(id, R.id.no_network_connection));
        assertFalse(Widgets.visible(id, R.id.empty_view));
        // Offline, the widget shows the no-network state without ever asking the server.
        assertFalse(Phone.received("GET /api/1/recommendations"));

        // Back online, the system updates the widget; a start without a widget id does nothing.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        // Calls the job handler directly with an intent that has no widget ID. No request follows,
        // so such a start does nothing.
        Robolectric.buildService(WidgetService.class).create().get().onHandleWork(new Intent(app, WidgetService.class));
        assertFalse(Phone.received("GET /api/1/recommendations"));
        // Delivers the update broadcast straight to the provider registered for this widget, as
        // the system does when it updates the widget.
        shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        Widgets.runWork();
        // At this size there is no banner, so App 1 is in r1c1.
        Phone.runUntil(() -> Widgets.text(id, R.id.r1c1txt).equals("App 1") && !Widgets.visible(id, R.id.no_network_connection));

        // Offline the refresh keeps the apps and waits for the network; Wi-Fi brings the reload.
        shadowOf(cm).setActiveNetworkInfo(null);
        Widgets.click(id, R.id.btn_refresh);
        Widgets.runWork();
        // Still one request, because the offline refresh did not reach the server.
        assertEquals(1, Widgets.requests("GET /api/1/recommendations"));
        assertEquals("App 1", Widgets.text(id, R.id.r1c1txt));
        assertFalse(Widgets.visible(id, R.id.no_network_connection));
        // The connectivity receiver is enabled, so a returning network can trigger the reload.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ConnectivityChangeReceiver.class)));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what triggers the reload; idling delivers it, and exactly
        // one job gets queued.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Widgets.runWork());
        Phone.runUntil(() -> Widgets.requests("GET /api/1/recommendations") == 2);

        // The last widget removed: the alarm goes, the widget is marked off and the event tagged.
        assertTrue(Widgets.refreshAlarm(WidgetProvider.class) != null);
        // Disabling is sent to the provider's component, as when the last widget is removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, WidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the last widget cancels the refresh alarm.
        assertNull(Widgets.refreshAlarm(WidgetProvider.class));
        assertFalse(AppPreferences.isHomescreenWidgetEnabled(PreferenceManager.getDefaultSharedPreferences(app)));
        // The server must also receive the disabled event.
        Phone.runUntil(() -> Phone.server.requests().stream().anyMatch(l -> l.endsWith("event=homescreen_widget_disabled")));
    }
}
