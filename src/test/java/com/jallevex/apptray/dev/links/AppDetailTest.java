/*
 * Taps an app whose link is a click URL on the local server that redirects to a landing page. The
 * test then checks that the detail screen visits the click URL, opens the market page for the app,
 * posts AppListOpenedEvent and reports the hops it saw to POST /link/hops. The report is read as
 * the recorded request text: query parameters for the click, then a JSON array of the visited URLs
 * in order.
 */
package com.jallevex.apptray.dev.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.events.AppListOpenedEvent;
import com.jallevex.apptray.dev.push.Tos;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import de.greenrobot.event.EventBus;

/** J16: a tap on an app follows its tracking link (first hop, then the tracking WebView) to the store and reports the hops. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {
    /**
     * Written by onEvent once the detail screen posts; read by the wait condition below.
     */
    private AppListOpenedEvent opened;

    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer();
    }

    public void onEvent(AppListOpenedEvent event) {
        opened = event;
    }

    @Test
    public void trackingLinkIsFollowedToTheStoreAndItsHopsReported() {
        Tos.accept();
        // Subscribes by method name so that onEvent receives AppListOpenedEvent; the end of the
        // test unregisters it.
        EventBus.getDefault().register(this, "onEvent");
        String host = "http://" + Phone.server.host();
        String landing = host + "/web/landing";
        // Carries a placementID matching the tap's PROMOTION_PLACEMENT and an encoded to= landing
        // URL, which becomes the second hop.
        String link = host + "/link/click/com.example.chatter?placementID=homescreen_widget&to=" + URLEncoder.encode(landing, StandardCharsets.UTF_8);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("APPLICATION_SELECTED", "com.example.chatter")
                .putExtra("APPLICATION_SELECTED_URL", link).putExtra("PROMOTION_PLACEMENT", "homescreen_widget");
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, tap).setup().get();

        // The landing page never reaches the store in the WebView here, so the 4-second timeout does.
        Phone.runUntil(() -> opened != null && Phone.received("POST /link/hops"));
        assertTrue(Phone.received("GET /link/click/com.example.chatter"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.chatter"), store.getData());
        String report = Phone.request("POST /link/hops");
        assertTrue(report, report.contains("targetAppID=com.example.chatter&clickID=click-"));
        assertTrue(report, report.contains("campaignID=standin-campaign") && report.contains("lastHop=true"));
        // The recorded request text holds the JSON array after a space; indexOf(" [") + 1 starts
        // the substring at the bracket itself, and the array is parsed from there.
        JsonArray hops = JsonParser.parseString(report.substring(report.indexOf(" [") + 1)).getAsJsonArray();
        // Hops keep visiting order: index 0 is the tapped link, index 1 the landing page it
        // redirected to.
        assertEquals(link, hops.get(0).getAsString());
        assertEquals(landing, hops.get(1).getAsString());
        assertTrue(detail.isFinishing());
        // The default EventBus outlives this test, so the subscriber is removed before the next
        // test runs.
        EventBus.getDefault().unregister(this);
    }
}
