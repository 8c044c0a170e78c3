/*
 * Drives AppDetailActivity with taps whose links should open a target without going through a
 * tracking WebView. Each tap goes through open(), which builds the activity, waits for the next
 * started intent and removes it from the queue, so every check sees only that tap's result. The
 * checks cover an installed app started through its launcher entry, the three apptap_dest targets
 * in a link fragment, the in-app browser's request headers and up navigation, and store links that
 * are turned into the server's buy or click requests before the store page opens.
 */
package com.jallevex.apptray.dev.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.activity.BrowserActivity;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.push.Tos;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** J16: installed apps, apptap_dest targets, store links and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailDirectTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A single test server serves every test in the class; its host is built into every link
     * below.
     */
    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer();
    }

    /**
     * The activity from the most recent open(), kept so the test can check that it finished
     * itself.
     */
    private AppDetailActivity detail;

    private Intent open(String appId, String link) {
        Intent tap = new Intent(app, AppDetailActivity.class).putExtra("APPLICATION_SELECTED", appId)
                .putExtra("APPLICATION_SELECTED_URL", link).putExtra("PROMOTION_PLACEMENT", "tray");
        detail = Robolectric.buildActivity(AppDetailActivity.class, tap).setup().get();
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then
        // removes it, so the next open() waits for a fresh start rather than seeing this one.
        Phone.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void installedAppsLinkTargetsAndStoreLinksOpenDirectly() {
        // Accepting the terms first stops the tap from being routed through the splash screen,
        // which LinkRulesTest shows happens before acceptance.
        Tos.accept();
        String host = "http://" + Phone.server.host();
        // Registering a launcher entry for com.example.notes makes the package count as installed,
        // so its link starts that entry's class directly.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes"), notes);
        assertEquals("com.example.notes.Main", open("com.example.notes", host + "/link/click/com.example.notes").getComponent().getClassName());

        // The text after apptap_dest= in the fragment selects the target. "app" opens the main
        // window on the page named in the query (games here), "browser" sends the whole link to an
        // external VIEW intent, and "inappbrowser" opens BrowserActivity.
        String promo = host + "/web/promo?page=games#x=1&apptap_dest=";
        Intent intent = open("com.example.tasks", promo + "app");
        assertEquals(ExpandedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("games", intent.getStringExtra("ARG_LAND_PAGE"));
        assertTrue(detail.isFinishing());
        intent = open("com.example.tasks", promo + "browser");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(promo + "browser"), intent.getData());
        assertTrue(detail.isFinishing());

        // The in-app browser loads the page with the app's headers; up (not from a notification)
        // navigates within the task instead of rebuilding it.
        intent = open("com.example.tasks", promo + "inappbrowser");
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(detail.isFinishing());
        // The browser is built from the intent the detail screen started, so it loads exactly what
        // that screen passed on.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView page = browser.findViewById(R.id.webview);
        assertEquals(promo + "inappbrowser", shadowOf(page).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
        // The header names and values are read from what the shadow WebView recorded with the last
        // loadUrl call.
        assertEquals(APIRequester.getAppTapUserID(), headers.get("AppTap-UID"));
        assertEquals("push_message", headers.get("AppTap-Placement"));
        assertTrue(shadowOf(browser).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A store link becomes the server's buy link for the app; a store hop for another app (an
        // unknown target is ignored) opens the selected app's page.
        intent = open("com.example.tunes", "market://details?id=com.example.tunes");
        assertTrue(Phone.received("GET /link/buy/android/com.example.tunes"));
        assertEquals(Uri.parse("market://details?id=com.example.tunes"), intent.getData());
        // A click link for another app whose apptap_dest names no known target still makes the
        // click request, but the store page opened is the one for the tapped app,
        // com.example.tunes.
        intent = open("com.example.tunes", host + "/link/click/com.example.other#apptap_dest=nowhere");
        assertTrue(Phone.received("GET /link/click/com.example.other"));
        assertEquals(Uri.parse("market://details?id=com.example.tunes"), intent.getData());
    }
}
