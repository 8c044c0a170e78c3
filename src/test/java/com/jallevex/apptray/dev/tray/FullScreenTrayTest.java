/*
 * Exercises TrayFullScreenView from two entry points. The first test arms a full-screen trigger
 * that is already due and prepares the service. It expects a hidden overlay with the configured
 * page and a notification. An unlock reveals the overlay, and the page's JavaScript bridge shows a
 * message and expands it. The overlay stays up until the close button hides it. The second test
 * sends an AppTrayBrowser push; tapping the notification reveals the ClickLink page with a _rid
 * parameter added. Both tests set the shared service, which stopService closes and destroys.
 */
package com.jallevex.apptray.dev.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.apptap.appfinder.tracfone.R;
import com.google.firebase.messaging.RemoteMessage;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;
import com.jallevex.apptray.dev.service.AppFirebaseMessagingService;
import com.jallevex.apptray.dev.view.TrayFullScreenView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** J10: the full-screen tray from a "full-screen" time trigger and from an "AppTrayBrowser" push. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTrayTest {
    /**
     * Each test must assign this field before it ends, because stopService dereferences it.
     */
    private ServiceController<TrayServiceLockScreen> service;

    @After
    public void stopService() {
        // The tray is closed through the service before the service is destroyed.
        service.get().onTrayClosed();
        service.destroy();
    }

    private static WebView page(TrayFullScreenView tray) {
        return tray.findViewById(R.id.tray_web_view);
    }

    @Test
    public void fullScreenTriggerShowsTheConfiguredPageWithMessagesAndExpansion() throws Exception {
        // A trigger two minutes in the past is already due, so the first tray alarm prepares it.
        TrayPhone.startServer(TrayPhone.trigger("evening", "full-screen", TrayPhone.minutes(-2), true));
        service = TrayPhone.prepare();
        TrayFullScreenView tray = (TrayFullScreenView) TrayPhone.overlay(TrayFullScreenView.class);
        assertEquals("http://" + Phone.server.host() + "/web/fullscreen", shadowOf(page(tray)).getLastLoadedUrl());
        // A prepared tray stays hidden until the reveal, while the notification is already posted.
        assertEquals(View.GONE, tray.getVisibility());
        assertEquals("New Apps for You!", shadowOf(shadowOf(TrayPhone.notifications()).getAllNotifications().get(0)).getContentTitle());

        // ACTION_USER_PRESENT reveals the tray once deliver hands the resulting service start to
        // the running service.
        TrayPhone.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TrayPhone.deliver(service);
        assertEquals(View.VISIBLE, tray.getVisibility());
        // Calling the object registered under "AppTapJavascriptAPI" plays the page's side of the
        // bridge.
        AppTapJavascriptAPI bridge = (AppTapJavascriptAPI) shadowOf(page(tray)).getJavascriptInterface("AppTapJavascriptAPI");
        bridge.showFullScreenPopup("Fresh picks");
        TrayPhone.idle(100);
        assertEquals(View.VISIBLE, tray.messageView.getVisibility());
        assertEquals("Fresh picks", tray.messageView.getText().toString());
        bridge.showSettingsPage("categories");
        TrayPhone.idle(100);
        // showSettingsPage expands the overlay to MATCH_PARENT height.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, tray.getLayoutParams().height);

        // A minute on, the revealed tray is still visible; only the close click hides it, with
        // exactly one toast.
        TrayPhone.idle(60_000);
        assertEquals(View.VISIBLE, tray.getVisibility());
        tray.findViewById(R.id.close_button).performClick();
        TrayPhone.idle(1000);
        assertEquals(View.GONE, tray.getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void appTrayBrowserPushPreparesAndItsTapRevealsTheClickLink() throws Exception {
        Phone.startServer();
        Map<String, String> push = new HashMap<>();
        push.put("NotificationTitle", "Daily picks");
        push.put("message", "New apps every day");
        push.put("ClickType", "AppTrayBrowser");
        push.put("ClickLink", "http://" + Phone.server.host() + "/web/optin?design=blue");
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push, 1L));
        // The push starts the tray service, and that start intent is replayed into a real service
        // with start id 1.
        service = Robolectric.buildService(TrayServiceLockScreen.class, shadowOf(TrayPhone.app()).getNextStartedService()).create().startCommand(0, 1);
        // The AppTrayBrowser push is looked up under notification id 1338.
        Notification shown = shadowOf(TrayPhone.notifications()).getNotification(1338);
        assertEquals("Daily picks", shadowOf(shown).getContentTitle());

        TrayPhone.broadcast(shadowOf(shown.contentIntent).getSavedIntent());
        TrayPhone.deliver(service);
        TrayFullScreenView tray = (TrayFullScreenView) TrayPhone.overlay(TrayFullScreenView.class);
        assertEquals(View.VISIBLE, tray.getVisibility());
        // The click link keeps its query and gains &_rid= with digits, for example
        // /web/optin?design=blue&_rid=42.
        assertTrue(shadowOf(page(tray)).getLastLoadedUrl(), shadowOf(page(tray)).getLastLoadedUrl()
                .matches("http://.*/web/optin\\?design=blue&_rid=\\d+"));
        // Two minutes later the tray is still visible.
        TrayPhone.idle(120_000);
        assertEquals(View.VISIBLE, tray.getVisibility());
    }
}
