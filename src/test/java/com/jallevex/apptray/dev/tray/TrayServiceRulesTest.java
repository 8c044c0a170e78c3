/*
 * Tests the tray service's rules for preparing, revealing and dropping a tray. Each test seeds due
 * and upcoming triggers through TrayPhone and drives alarms and unlocks. The recommendation fetch
 * count shows whether a prepare happened. Notifications and the TrayView overlay show whether a
 * tray is pending or shown. The cases cover a second alarm while a tray is prepared, a tray left
 * unrevealed for an hour, a failed fetch, and an alarm right after a reveal.
 */
package com.jallevex.apptray.dev.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.view.TrayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The tray service's prepare, reveal and dismiss rules. */
@RunWith(RobolectricTestRunner.class)
public class TrayServiceRulesTest {
    /**
     * Each test must assign this field, because stopService destroys it.
     */
    private ServiceController<TrayServiceLockScreen> service;

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Each prepare fetches recommendations once, so a count of 1 after more alarms means no second
     * prepare ran.
     */
    private static long recommendationRequests() {
        return Phone.server.requests().stream().filter(r -> r.startsWith("GET /api/1/recommendations")).count();
    }

    private static boolean notified() {
        return !shadowOf(TrayPhone.notifications()).getAllNotifications().isEmpty();
    }

    @Test
    public void aPreparedTrayIsNotPreparedTwiceAndIsDroppedWhenNotRevealedWithinAnHour() throws Exception {
        TrayPhone.startServer(TrayPhone.trigger("now", "apps", TrayPhone.minutes(-5), true),
                TrayPhone.trigger("soon", "apps", TrayPhone.minutes(5), true));
        service = TrayPhone.prepare();
        Phone.runUntil(TrayServiceRulesTest::notified);
        // A second alarm while a tray is prepared fetches nothing, and the next trigger to prepare
        // becomes "soon".
        TrayPhone.fireAlarm();
        TrayPhone.deliver(service);
        assertEquals(1, recommendationRequests());
        assertEquals("soon", TrayServiceLockScreen.getNextTriggerToPrepare(TrayPhone.app(),
                PreferenceManager.getDefaultSharedPreferences(TrayPhone.app())).triggerId);

        // After an hour of idle time without a reveal, the notification and overlay are gone, and
        // a later unlock shows nothing.
        TrayPhone.idle(60 * 60_000);
        assertTrue(!notified());
        assertNull(TrayPhone.overlay(TrayView.class));
        TrayPhone.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TrayPhone.deliver(service);
        assertNull(TrayPhone.overlay(TrayView.class));
    }

    @Test
    public void failedRecommendationsDropTheTrayWithoutNotice() throws Exception {
        TrayPhone.startServer(TrayPhone.trigger("now", "apps", TrayPhone.minutes(-5), true));
        TrayPhone.arm();
        // The server stops after arming, so the recommendation fetch fails.
        Phone.server.stop();
        TrayPhone.fireAlarm();
        service = Robolectric.buildService(TrayServiceLockScreen.class, shadowOf(TrayPhone.app()).getNextStartedService()).create().startCommand(0, 1);
        // The overlay is removed and no notification is posted.
        Phone.runUntil(() -> TrayPhone.overlay(TrayView.class) == null);
        TrayPhone.idle(1000);
        assertTrue(!notified());
    }

    @Test
    public void aRevealUsesUpThePreparedTrayAndTheNextPrepWaitsTenSeconds() throws Exception {
        TrayPhone.startServer(TrayPhone.trigger("now", "apps", TrayPhone.minutes(-5), true),
                TrayPhone.trigger("soon", "apps", TrayPhone.minutes(5), true));
        service = TrayPhone.prepare();
        Phone.runUntil(TrayServiceRulesTest::notified);
        TrayPhone.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TrayPhone.deliver(service);
        TrayView tray = (TrayView) TrayPhone.overlay(TrayView.class);
        // After the close, a second unlock does not show the used tray again.
        tray.findViewById(R.id.close_button).performClick();
        TrayPhone.idle(1000);
        TrayPhone.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TrayPhone.deliver(service);
        assertEquals(View.GONE, tray.getVisibility());

        // An alarm right after the reveal does not prepare again, so the fetch count stays 1.
        TrayPhone.fireAlarm();
        TrayPhone.deliver(service);
        assertEquals(1, recommendationRequests());
    }
}
