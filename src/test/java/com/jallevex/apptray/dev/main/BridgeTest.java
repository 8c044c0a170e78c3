/*
 * Exercises the JavaScript bridge that the main window's pages use, each test on a freshly
 * launched ExpandedActivity that is closed after it. The server is started once with the window
 * config and sample apps. Window.bridge and Window.page reach the bridge object and WebView for a
 * page index, and Window.script reads the last script run on a page. Tests run in name order, so
 * a_ runs first.
 */
package com.jallevex.apptray.dev.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;
import com.jallevex.apptray.dev.model.AppTapWebViewClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * J5: what a page reaches through the bridge. The app's API requester keeps the first test's
 * application, so the test reading its preferences runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BridgeTest {
    private ActivityController<ExpandedActivity> controller;

    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer(Window.config(), Phone.sampleApps());
    }

    @After
    public void close() {
        Window.close(controller);
    }

    @Test
    public void a_pageReadsTheUsersDataAsJson() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        // Registering an activity for com.example.chat makes it count as an installed app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        controller = Window.launch(Window.intent("home"));
        AppTapJavascriptAPI page = Window.bridge(controller.get(), 0);
        // Before the terms are accepted the bridge reports no installed apps.
        assertEquals("[]", page.getInstalledApps(true));

        page.acceptTermsOfServiceNoReload();
        // Accepting the terms starts a config fetch; the installed-app checks wait for it.
        Phone.runUntil(() -> Phone.received("GET /api/2/config"));
        assertTrue(page.getInstalledApps(true).contains("\"com.example.chat\""));
        // The app's own package is left out of the installed list.
        assertFalse(page.getInstalledApps(true).contains(app.getPackageName()));
        // commit() writes synchronously, so the bridge reads the new category set at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("rec_apps_set", java.util.Collections.singleton("social")).commit();
        assertEquals("[\"social\"]", page.getPreferredCategories());

        // With time triggers not opted in, getTriggers(true) is empty while getTriggers(false)
        // still lists them. The opt status reads as the string "null" until it is set. After
        // opting in, morning is returned and evening is not.
        assertEquals("[]", page.getTriggers(true));
        assertTrue(page.getTriggers(false).contains("\"triggerId\":\"morning\""));
        assertEquals("null", page.getTimeTriggerOptStatus());
        page.setTimeTriggerOptStatus("true");
        assertEquals("true", page.getTimeTriggerOptStatus());
        assertTrue(page.getTriggers(true).contains("\"triggerId\":\"morning\""));
        assertFalse(page.getTriggers(true).contains("evening"));

        assertEquals(APIRequester.getAndroidAdID(), page.getAndroidAdvertisingId());
        assertTrue(page.isCurrentNetworkConnection(false, null, null));
    }

    @Test
    public void crossTabMessageReachesThePageItNames() {
        controller = Window.launch(Window.intent("home"));
        ExpandedActivity window = controller.get();
        WebView home = Window.page(window, 0);
        assertTrue(home.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(home).getWebViewClient() instanceof AppTapWebViewClient);
        assertTrue(shadowOf(home).getJavascriptInterface("WebContent") != null);
        // The sending page's script is captured first to show the message does not touch it.
        String before = Window.script(window, 0);

        // The message names the games page, which is index 2. It is delivered there as a call
        // guarded by a typeof check, with each argument quoted as a JSON string, so the quotes
        // inside the payload come out escaped.
        Window.bridge(window, 0).sendCrossTabMessage("games", "puzzle", "{\"score\":3}");
        assertEquals("if (typeof window['onCrossTabMessage'] === 'function') { window['onCrossTabMessage'](\"games\", \"puzzle\", \"{\\\"score\\\":3}\"); }",
                Window.script(window, 2));
        assertEquals(before, Window.script(window, 0));
    }

    @Test
    public void pageOpensAppsBrowsersAndLinks() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        // launchApp needs a MAIN/LAUNCHER filter to find a launch intent; a package with none
        // returns false and starts nothing.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, launcher);
        controller = Window.launch(Window.intent("home"));
        AppTapJavascriptAPI page = Window.bridge(controller.get(), 0);

        assertTrue(page.launchApp("com.example.chat"));
        assertEquals(chat, shadowOf(app).getNextStartedActivity().getComponent());
        assertFalse(page.launchApp("com.example.none"));

        assertTrue(page.loadExternalBrowser("http://example.test/news"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("http://example.test/news", browser.getDataString());
        assertNotEquals(0, browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // After another page is loaded, startingPageLoad plus an idle main looper leave page 0 on
        // /web/home.
        Window.page(controller.get(), 0).loadUrl("http://" + Phone.server.host() + "/web/details");
        page.startingPageLoad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://" + Phone.server.host() + "/web/home", Window.url(controller.get(), 0));

        assertTrue(page.loadTrackingHops("market://details?id=com.example.chat", "com.example.chat"));
        // Each poll advances the main looper by five seconds so that delayed work can run, until
        // the market intent for com.example.chat is started.
        Phone.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getDataString().startsWith("market://details?id=com.example.chat");
        });
    }
}
