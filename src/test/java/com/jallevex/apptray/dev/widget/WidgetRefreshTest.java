package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.helpers.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

/** J12: the one-row widget's subsets, auto refresh and its Wi-Fi rule, the empty state and the failure back-off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class WidgetRefreshTest {
    @Test
    public void refreshesShowTheOtherSubsetAndFailuresBackOff() throws Exception {
        // One icon for all: a late icon would bring back the views of an earlier subset (Picasso updates whole views).
        String apps = Widgets.apps(12).replaceAll("icon/com\\.example\\.app\\d+_", "icon/any_");
        MyApplication app = Widgets.startAccepted(Phone.sampleConfig(), apps);
        int id = Widgets.place(WidgetProvider.class, 250, 110);
        Widgets.runWork();
        Phone.runUntil(() -> Widgets.text(id, R.id.r1c1txt).equals("App 1")
                && ((ImageView) Widgets.view(id, R.id.r1c4img)).getDrawable() instanceof BitmapDrawable);
        assertFalse(Widgets.visible(id, R.id.bottom_row));

        // The refresh button shows the second four of the stored apps without asking the server.
        Widgets.click(id, R.id.btn_refresh);
        Widgets.runWork();
        assertEquals("App 5", Widgets.text(id, R.id.r1c1txt));
        assertEquals(1, Widgets.requests("GET /api/1/recommendations"));

        // Auto refresh off Wi-Fi within the 240 min interval waits for the 120 min Wi-Fi interval.
        fire();
        long now = System.currentTimeMillis();
        assertEquals(0, Widgets.runWork());
        assertTrue(Math.abs(Widgets.refreshAlarm(WidgetProvider.class).triggerAtTime - now - TimeUnit.MINUTES.toMillis(120)) < 60_000);

        // On Wi-Fi it reloads and shows the first four again.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        fire();
        assertEquals(1, Widgets.runWork());
        Phone.runUntil(() -> Widgets.text(id, R.id.r1c1txt).equals("App 1"));
        assertFalse(Phone.request("GET /api/1/recommendations").contains("widget="));

        // No apps: the loading text goes and the apps stay; each failure then backs off 15 min more.
        Phone.startServer(Phone.sampleConfig(), "[]");
        fire();
        Widgets.runWork();
        Phone.runUntil(() -> Phone.received("GET /api/1/recommendations") && !Widgets.visible(id, R.id.empty_view));
        assertFalse(Widgets.visible(id, R.id.no_network_connection));
        assertEquals("App 1", Widgets.text(id, R.id.r1c1txt));
        // Drawn anew from the last update (as after a rotation), the widget still shows them.
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("App 1", Widgets.text(id, R.id.r1c1txt));
        Phone.server.stop();
        for (int failures = 1; failures <= 2; failures++) {
            fire();
            now = System.currentTimeMillis();
            Widgets.runWork();
            assertTrue(Math.abs(Widgets.refreshAlarm(WidgetProvider.class).triggerAtTime - now - TimeUnit.MINUTES.toMillis(15 * failures)) < 60_000);
            int count = failures + 1;
            Phone.runUntil(() -> AppPreferences.getHomescreenWidgetFailureCount(PreferenceManager.getDefaultSharedPreferences(app)) == count);
        }
        // After the failures, drawn anew, it keeps its apps and its refresh button.
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("App 1", Widgets.text(id, R.id.r1c1txt));
        Widgets.click(id, R.id.btn_refresh);
        assertEquals(1, Widgets.runWork());
    }

    /** The refresh alarm goes off. */
    private static void fire() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(Widgets.refreshAlarm(WidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
