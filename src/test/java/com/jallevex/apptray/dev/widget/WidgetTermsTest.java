/*
 * Checks a widget before the terms of service are accepted: its first load uses the pre-terms
 * recommendations endpoint and posts no impression, its refresh button only opens the splash
 * screen, and accepting the terms queues a reload that fetches recommendations from the regular
 * endpoint and reports impressions. The Widgets shadows keep queued job work in a list, so the
 * test runs that work itself with runWork.
 */
package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J12 before the terms: pre-terms apps, the refresh button opens the splash screen, acceptance reloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class WidgetTermsTest {
    @Test
    public void refreshOpensTheSplashScreenUntilAcceptanceReloadsTheWidget() throws Exception {
        MyApplication app = Widgets.start(Phone.sampleConfig(), Widgets.apps(12));
        int id = Widgets.place(WidgetProvider.class, 320, 250);
        Widgets.runWork();
        Phone.runUntil(() -> Widgets.text(id, R.id.r1c1txt).equals("App 1"));
        assertTrue(Phone.received("GET /api/1/recommendations/pretos"));
        assertFalse(Phone.received("POST /impr"));

        Widgets.click(id, R.id.btn_refresh);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("REFRESH_BUTTON", splash.getStringExtra("EXTRA_LAUNCH_SOURCE"));
        // runWork returns how many queued items it ran, so zero shows the refresh button queued no
        // widget work before acceptance.
        assertEquals(0, Widgets.runWork());

        Widgets.accept(app);
        // The reload may be queued only after accept returns, so the test polls until the job
        // queue holds an item before reading it.
        Phone.runUntil(() -> !Widgets.JobQueue.work.isEmpty());
        assertEquals("accept_tos_refresh", Widgets.JobQueue.work.get(0).getStringExtra("reload_reason"));
        Widgets.runWork();
        Phone.runUntil(() -> Phone.received("GET /api/1/recommendations") && Phone.received("POST /impr"));
    }
}
