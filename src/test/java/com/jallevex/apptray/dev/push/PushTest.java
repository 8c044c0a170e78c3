/*
 * Tests the push path from message to tapped notification. deliver starts the messaging service
 * with the data as extras, the service posts a notification, and tap sends its content intent and
 * reads the activity the app starts. Click types choose the target: app detail, the main window on
 * a land page, the tray wrapper, the in-app browser, a view intent, or a prepared full-screen
 * tray. Other tests wrap the message in an intent broadcast to CustomPushReceiver, or build its
 * PushPayload directly. Started activities and services are read from the application's shadow.
 */
package com.jallevex.apptray.dev.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.activity.BrowserActivity;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.TrayWrapperActivity;
import com.jallevex.apptray.dev.receiver.CustomPushReceiver;
import com.jallevex.apptray.dev.service.AppFirebaseMessagingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** J15: push messages become notifications whose tap acts on the click type. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Robolectric's application for this test; its shadow records the activities and services the
     * app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer();
    }

    /** The push host starts the messaging service with the data as extras. */
    static void deliver(String... data) {
        // The messaging event action and the explicit service class address the intent to
        // AppFirebaseMessagingService, as a delivered push would be.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(RuntimeEnvironment.getApplication(), AppFirebaseMessagingService.class);
        // The data come as key, value pairs; deliver("ClickType", "AppStore") puts the extra
        // ClickType=AppStore, and an odd count runs past the array.
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        // startCommand hands the push intent to the newly created service.
        Robolectric.buildService(AppFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    static Notification posted(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives null when no notification with that id has been posted.
        return shadowOf(manager).getNotification(id);
    }

    private Intent tap(int id) throws Exception {
        posted(id).contentIntent.send();
        // Idling lets the start caused by sending the pending intent be recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap started a service rather than an activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent tapPush(String... data) throws Exception {
        deliver(data);
        // All message types except AppTrayBrowser are posted under id 1337.
        return tap(1337);
    }

    @Test
    public void messageBecomesANotificationWhoseTapOpensTheAppDetail() throws Exception {
        String host = "http://" + Phone.server.host();
        deliver("ClickType", "AppStore", "NotificationTitle", "Chatter", "NotificationMessage", "Talk with friends",
                "IconLink", host + "/img/icon/chatter.png", "ImageLink", host + "/img/banner/chatter.png",
                "AppID", "com.example.chatter", "ClickLink", host + "/link/click/com.example.chatter");

        Notification notification = posted(1337);
        // Title and text come from NotificationTitle and NotificationMessage, and the icon and
        // banner are downloaded from the server's image links.
        assertEquals("Chatter", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Talk with friends", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("apt_default_channel", notification.getChannelId());
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertTrue(Phone.received("GET /img/icon/chatter.png") && Phone.received("GET /img/banner/chatter.png"));

        Intent detail = tap(1337);
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.chatter", detail.getStringExtra("APPLICATION_SELECTED"));
        assertEquals(host + "/link/click/com.example.chatter", detail.getStringExtra("APPLICATION_SELECTED_URL"));
        // A tap from a notification marks the placement as push_message.
        assertEquals("push_message", detail.getStringExtra("PROMOTION_PLACEMENT"));
    }

    @Test
    public void appTrayBrowserPreparesTheFullScreenTrayAndItsTapRevealsIt() throws Exception {
        // The text is sent under the key "message", yet the payload handed to the service holds it
        // under NotificationMessage.
        deliver("ClickType", "AppTrayBrowser", "NotificationTitle", "New apps", "message", "Fresh picks",
                "ClickLink", "http://" + Phone.server.host() + "/web/fullscreen");

        // Before any tap, the tray service is started with prepare_tray and the payload, and the
        // notification uses id 1338, not 1337.
        Intent prepare = shadowOf(app).getNextStartedService();
        assertEquals(TrayServiceLockScreen.class.getName(), prepare.getComponent().getClassName());
        assertTrue(prepare.getBooleanExtra("prepare_tray", false));
        assertEquals("Fresh picks", ((Map<?, ?>) prepare.getSerializableExtra("push_payload")).get("NotificationMessage"));
        assertNotNull(posted(1338));
        assertNull(posted(1337));

        // Tapping 1338 starts no activity, only the tray service again, this time with
        // tray_triggered and from_notification set.
        assertNull(tap(1338));
        Intent reveal = shadowOf(app).getNextStartedService();
        assertEquals(TrayServiceLockScreen.class.getName(), reveal.getComponent().getClassName());
        assertTrue(reveal.getBooleanExtra("tray_triggered", false) && reveal.getBooleanExtra("from_notification", false));
    }

    @Test
    public void eachClickTypeOpensItsScreen() throws Exception {
        String page = "http://" + Phone.server.host() + "/web/promo";
        // For AppDiscoveryApp the ClickLink is used as the main window's land page.
        Intent intent = tapPush("ClickType", "AppDiscoveryApp", "NotificationTitle", "t", "ClickLink", "games");
        assertEquals(ExpandedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("games", intent.getStringExtra("ARG_LAND_PAGE"));

        // AppDiscoveryTray passes TriggerType on as ARG_TRAY_TRIGGER_TYPE and clears the task;
        // without a TriggerType the value is apps-detail-on-tap.
        intent = tapPush("ClickType", "AppDiscoveryTray", "NotificationTitle", "t", "TriggerType", "full-screen");
        assertEquals(TrayWrapperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("full-screen", intent.getStringExtra("ARG_TRAY_TRIGGER_TYPE"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("apps-detail-on-tap", tapPush("ClickType", "AppDiscoveryTray", "NotificationTitle", "t")
                .getStringExtra("ARG_TRAY_TRIGGER_TYPE"));

        // A Browser link off the app server opens a plain view intent for that URL.
        intent = tapPush("ClickType", "Browser", "NotificationTitle", "t", "ClickLink", "https://news.example/story");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://news.example/story"), intent.getData());

        // An unknown click type falls back to the main window on home.
        intent = tapPush("ClickType", "Unknown", "NotificationTitle", "t");
        assertEquals(ExpandedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("home", intent.getStringExtra("ARG_LAND_PAGE"));

        // In-app browser: from a notification, up rebuilds the task down to the main window.
        intent = tapPush("ClickType", "AppDiscoveryInAppBrowser", "NotificationTitle", "t", "ClickLink", page);
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The browser built from the tapped intent loads the ClickLink, and the up item starts
        // ExpandedActivity.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(shadowOf(browser).clickMenuItem(android.R.id.home));
        assertEquals(ExpandedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A wrapped message intent (no click type here) and the campaign fields it may carry. */
    @Test
    public void wrappedMessageIntentIsParsed() {
        // The "ca" field of ll gives campaign id 12, and CreativeID is trimmed with runs of spaces
        // turned into one dash, giving Spring-sale.
        Intent message = new Intent().putExtra("NotificationTitle", "t").putExtra("ll", "{\"ca\":12,\"cr\":-1}")
                .putExtra("CreativeID", "  Spring   sale ");
        CustomPushReceiver.PushPayload payload = new CustomPushReceiver.PushPayload(message);
        assertEquals("12", payload.campaignId);
        assertEquals("Spring-sale", payload.creativeId);
        // With no TriggerType the payload defaults to apps-detail-on-tap, and with no ClickType
        // clickType stays null.
        assertEquals("apps-detail-on-tap", payload.triggerType);
        assertNull(payload.clickType);

        // Broadcasting the wrapped message with no click type opens the main window on home.
        app.sendBroadcast(new Intent(app, CustomPushReceiver.class).putExtra("originalIntent", message));
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(ExpandedActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("home", home.getStringExtra("ARG_LAND_PAGE"));
    }

    /** A Browser link on the app server is resolved off the main thread (first hop) and its target opened. */
    @Test
    public void browserLinkOnTheAppServerIsResolvedFirst() {
        Intent message = new Intent().putExtra("ClickType", "Browser").putExtra("NotificationTitle", "t")
                .putExtra("ClickLink", "http://" + Phone.server.host() + "/link/buy/android/com.example.notes?placementID=promo")
                .putExtra("ll", "{\"ca\":12}").putExtra("CreativeID", "Spring sale");
        app.sendBroadcast(new Intent(app, CustomPushReceiver.class).putExtra("originalIntent", message));
        // The link is resolved off the main thread, so the test waits until an activity has been
        // started.
        Phone.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        // The placementID in the request gains reachext_cmp_id made of the campaign and the dashed
        // creative: promo becomes promo&reachext_cmp_id=12-Spring-sale.
        assertEquals("promo&reachext_cmp_id=12-Spring-sale", Phone.request("GET /link/buy/android/com.example.notes").split("placementID=")[1]);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The first hop redirects to a market URL, which is opened as a view intent.
        assertEquals(Uri.parse("market://details?id=com.example.notes"), store.getData());
    }

    /** A Browser link on the app server whose first hop is a page, not a redirect, is opened as it is. */
    @Test
    public void browserLinkOnTheAppServerWithoutARedirectOpensTheLinkItself() {
        String page = "http://" + Phone.server.host() + "/web/story";
        Intent message = new Intent().putExtra("ClickType", "Browser").putExtra("NotificationTitle", "t").putExtra("ClickLink", page);
        app.sendBroadcast(new Intent(app, CustomPushReceiver.class).putExtra("originalIntent", message));
        // The link answers with a page rather than a redirect, and the test again waits for the
        // started activity.
        Phone.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With no redirect, the ClickLink itself is opened in a view intent.
        assertEquals(Uri.parse(page), browser.getData());
    }
}
