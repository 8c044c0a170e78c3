/*
 * Places a tall home-screen widget, runs its queued work, waits for the grid and icons, and then
 * checks the request parameters, the cell contents, the impression and enable reports, the tap
 * target, the refresh alarm and the token the refresh button sends.
 */
package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.helpers.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** J12: a widget put on the home screen shows the server's apps; its refresh button reloads with the next token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class WidgetJobTest {
    @Test
    public void placedWidgetShowsTheServersAppsAndItsRefreshButtonSendsTheNextToken() throws Exception {
        MyApplication app = Widgets.startAccepted(Phone.sampleConfig(), Widgets.apps(12));
        // At 320 by 400, this widget gets the banner plus two rows.
        int id = Widgets.place(WidgetProvider.class, 320, 400);
        // The widget's load is queued work, which runs only when the test drains the queue.
        Widgets.runWork();
        Phone.runUntil(() -> Widgets.visible(id, R.id.bottom_row));

        // This provider asks the server for ten apps, with the home-screen widget placement.
        assertTrue(Phone.request("GET /api/1/recommendations").contains("&count=10&"));
        assertTrue(Phone.request("GET /api/1/recommendations").contains("&placement=homescreen_widget&"));
        // The banner takes App 1, and the grid continues from App 2. Four cells per row give App
        // 2–5 in row one and App 6–9 in row two, so r2c4 is App 9.
        assertEquals("App 1", Widgets.text(id, R.id.banner_app_title));
        assertEquals("App 2", Widgets.text(id, R.id.r1c1txt));
        assertEquals("App 9", Widgets.text(id, R.id.r2c4txt));
        Phone.runUntil(() -> ((ImageView) Widgets.view(id, R.id.r2c4img)).getDrawable() instanceof BitmapDrawable);
        // The icon URL carries the size 40 that this width yields.
        assertTrue(Phone.received("GET /img/icon/com.example.app9_40.png"));
        Phone.runUntil(() -> Phone.received("POST /impr")
                && Phone.server.requests().stream().anyMatch(l -> l.endsWith("&event=homescreen_widget_enabled")));
        // The impression lists the apps in display order, with the last field counting up from 0.
        assertTrue(Phone.request("POST /impr").contains("type=imprview&apps=com.example.app1:0:0,com.example.app2:0:1,"));
        Widgets.click(id, R.id.r1c1);
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.example.app2", tap.getStringExtra("APPLICATION_SELECTED"));
        long attempt = AppPreferences.getHomescreenWidgetLastFetchAttempt(PreferenceManager.getDefaultSharedPreferences(app));
        // The next refresh is set exactly 120 minutes after the last fetch attempt recorded in
        // preferences.
        assertEquals(attempt + TimeUnit.MINUTES.toMillis(120), Widgets.refreshAlarm(WidgetProvider.class).triggerAtTime);

        Widgets.click(id, R.id.btn_refresh);
        Widgets.runWork();
        Phone.runUntil(() -> Widgets.requests("GET /api/1/recommendations") == 2);
        // The reload after the refresh button carries widget=next-1.
        assertTrue(Phone.request("GET /api/1/recommendations").contains("&widget=next-1&"));
    }
}
