/*
 * Checks that TrayWrapperActivity shows the tray matching the trigger type in its intent, then
 * finishes. A tray push's notification tap starts the wrapper with apps-with-detail, which reveals
 * a detailed TrayView that is gone after thirty seconds. A failed recommendations fetch finishes
 * the wrapper without leaving a tray. A full-screen type with a URL shows that page at once, and
 * that page is gone after 61 seconds.
 */
package com.jallevex.apptray.dev.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.apptap.appfinder.tracfone.R;
import com.google.firebase.messaging.RemoteMessage;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.TrayWrapperActivity;
import com.jallevex.apptray.dev.service.AppFirebaseMessagingService;
import com.jallevex.apptray.dev.view.TrayFullScreenView;
import com.jallevex.apptray.dev.view.TrayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** J11: TrayWrapperActivity shows the tray of the trigger type a push click names. */
@RunWith(RobolectricTestRunner.class)
public class TrayWrapperTest {

    @Test
    public void trayPushClickRevealsTheRecommendedAppsWithDetail() throws Exception {
        Phone.startServer();
        Map<String, String> push = new HashMap<>();
        push.put("NotificationTitle", "Apps for you");
        push.put("ClickType", "AppDiscoveryTray");
        push.put("TriggerType", "apps-with-detail");
        // An AppDiscoveryTray push carries its TriggerType through to the notification, which is
        // posted under id 1337.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push, 1L));
        Notification shown = shadowOf(TrayPhone.notifications()).getNotification(1337);
        TrayPhone.broadcast(shadowOf(shown.contentIntent).getSavedIntent());
        Intent open = shadowOf(TrayPhone.app()).getNextStartedActivity();
        // The tap starts an activity carrying the trigger type as ARG_TRAY_TRIGGER_TYPE.
        assertEquals("apps-with-detail", open.getStringExtra("ARG_TRAY_TRIGGER_TYPE"));

        // The started intent is replayed into a real wrapper, and the test runs until the wrapper
        // is finishing.
        TrayWrapperActivity wrapper = Robolectric.buildActivity(TrayWrapperActivity.class, open).setup().get();
        Phone.runUntil(wrapper::isFinishing);
        TrayPhone.idle(1000);
        TrayView tray = (TrayView) TrayPhone.overlay(TrayView.class);
        assertEquals(TrayView.TrayState.TRAY_DETAILS, tray.getTrayState());
        // No terms are accepted in this test, and the fetch goes to the /pretos endpoint.
        assertTrue(Phone.received("GET /api/1/recommendations/pretos"));
        // Thirty seconds later the tray overlay has been removed.
        TrayPhone.idle(30_000);
        assertNull(TrayPhone.overlay(TrayView.class));
    }

    @Test
    public void failedRecommendationsCloseTheHiddenTrayAndFinish() throws Exception {
        // Only /api/1/recommendations fails; the test waits for the config so that the
        // recommendations fetch is the failing step.
        Phone.startServer().fail("/api/1/recommendations", "down");
        Phone.runUntil(() -> MyApplication.from(TrayPhone.app()).configManager.getConfig() != null);
        Intent open = new Intent(TrayPhone.app(), TrayWrapperActivity.class).putExtra("ARG_TRAY_TRIGGER_TYPE", "apps");
        TrayWrapperActivity wrapper = Robolectric.buildActivity(TrayWrapperActivity.class, open).setup().get();
        Phone.runUntil(wrapper::isFinishing);
        // The wrapper finishes and leaves no TrayView overlay.
        assertNull(TrayPhone.overlay(TrayView.class));
    }

    @Test
    public void fullScreenTypeRevealsTheGivenPageAtOnce() throws Exception {
        Phone.startServer();
        Phone.runUntil(() -> MyApplication.from(TrayPhone.app()).configManager.getConfig() != null);
        Intent open = new Intent(TrayPhone.app(), TrayWrapperActivity.class)
                .putExtra("ARG_TRAY_TRIGGER_TYPE", "full-screen").putExtra("ARG_LOAD_URL", "http://" + Phone.server.host() + "/web/deals");
        TrayWrapperActivity wrapper = Robolectric.buildActivity(TrayWrapperActivity.class, open).setup().get();
        // A full-screen type finishes the wrapper within setup, without waiting on a fetch.
        assertTrue(wrapper.isFinishing());
        TrayFullScreenView tray = (TrayFullScreenView) TrayPhone.overlay(TrayFullScreenView.class);
        assertEquals(View.VISIBLE, tray.getVisibility());
        WebView page = tray.findViewById(R.id.tray_web_view);
        assertEquals("http://" + Phone.server.host() + "/web/deals", shadowOf(page).getLastLoadedUrl());
        // After 61 seconds the full-screen overlay has been removed.
        TrayPhone.idle(61_000);
        assertNull(TrayPhone.overlay(TrayFullScreenView.class));
    }
}
