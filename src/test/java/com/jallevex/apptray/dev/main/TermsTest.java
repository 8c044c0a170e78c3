/*
 * Tests how the main window responds to the terms-of-service calls of the page's JavaScript
 * bridge. Each test launches the window through Window.launch, with a land page or with
 * selected-app extras. It then calls a bridge method on one tab's WebView. The checks look at
 * started activities, the application's accepted flag, default preferences, server requests, and
 * whether the pages were rebuilt. The server starts once for the class, and each window is torn
 * down after its test.
 */
package com.jallevex.apptray.dev.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.activity.ExpandedActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J4: the terms page accepts (with or without reload, or on to the selected app) or denies through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    /**
     * JUnit creates a new instance for each test, so this holds only the current test's window.
     */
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
    public void acceptWithoutReloadFetchesTheConfigOfANewUser() {
        controller = Window.launch(Window.intent("home"));
        ExpandedActivity window = controller.get();
        WebView page = Window.page(window, 0);
        assertFalse(Window.bridge(window, 0).hasAcceptedTermsOfService());

        Window.bridge(window, 0).acceptTermsOfServiceNoReload();
        assertTrue(Window.bridge(window, 0).hasAcceptedTermsOfService());
        // Acceptance ends by enabling the page's parent view, and the checks below wait for that.
        Phone.runUntil(() -> ((View) page.getParent()).isEnabled());
        // The config is fetched without an apptapUserID, as it would be for a new user.
        assertFalse(Phone.request("GET /api/2/config").contains("apptapUserID="));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(window).getString("apptap_user_id", "").startsWith("user-"));
        // The very same WebView instance is still there, because this path keeps the pages instead
        // of rebuilding them.
        assertSame(page, Window.page(window, 0));
    }

    @Test
    public void reloadAfterAcceptRebuildsThePagesOnTheSameTab() {
        controller = Window.launch(Window.intent("games"));
        WebView page = Window.page(controller.get(), 2);

        Window.bridge(controller.get(), 2).reloadAppAfterTOSAccept();
        // Waits until tab 2 holds a different WebView, which shows the pages were rebuilt.
        Phone.runUntil(() -> Window.page(controller.get(), 2) != null && Window.page(controller.get(), 2) != page);
        assertTrue(MyApplication.from(controller.get()).isTosAccepted());
        assertTrue(Phone.received("GET /api/2/config"));
        // The rebuild keeps the games tab selected at index 2.
        assertEquals(2, Window.pager(controller.get()).getCurrentItem());
    }

    @Test
    public void denyClosesTheWindow() {
        controller = Window.launch(Window.intent("home"));
        Window.bridge(controller.get(), 0).closeAppFinderForTOSDeny();
        assertTrue(controller.get().isFinishing());
        assertFalse(MyApplication.from(controller.get()).isTosAccepted());
    }

    @Test
    public void appSelectedAtLaunchOpensOnceTheTermsAreAccepted() {
        // No land page is given, so default tab 1 is shown and the selected app waits behind the
        // terms.
        controller = Window.launch(Window.intent(null).putExtra("APPLICATION_SELECTED", "com.example.chat")
                .putExtra("APPLICATION_SELECTED_URL", "http://" + Phone.server.host() + "/link/com.example.chat")
                .putExtra("PROMOTION_PLACEMENT", "homescreen_widget"));
        ExpandedActivity window = controller.get();
        // Nothing is started at launch because the terms have not been accepted yet.
        assertNull(shadowOf(window).getNextStartedActivity());
        // The bridge exposes the held app id, so the terms page can name the app it will open.
        assertEquals("com.example.chat", Window.bridge(window, 1).getTOSAcceptClickThroughAppID());

        // This call accepts the terms and opens the detail screen for the held app, carrying over
        // its placement.
        Window.bridge(window, 1).gotoAppStoreForTOSAcceptApp();
        Intent details = shadowOf(window).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("com.example.chat", details.getStringExtra("APPLICATION_SELECTED"));
        assertEquals("homescreen_widget", details.getStringExtra("PROMOTION_PLACEMENT"));
        assertTrue(MyApplication.from(window).isTosAccepted());

        // With the terms now accepted, a new intent naming an app opens that app's detail screen
        // at once.
        controller.newIntent(new Intent(window, ExpandedActivity.class).putExtra("APPLICATION_SELECTED", "com.example.music"));
        assertEquals("com.example.music", shadowOf(window).getNextStartedActivity().getStringExtra("APPLICATION_SELECTED"));
    }

    @Test
    public void backDoesNotReturnToTheAcceptedTermsPage() {
        controller = Window.launch(Window.intent("home"));
        ExpandedActivity window = controller.get();
        shadowOf(Window.page(window, 0)).pushEntryToHistory("http://" + Phone.server.host() + "/web/tos.html");
        shadowOf(Window.page(window, 0)).pushEntryToHistory("http://" + Phone.server.host() + "/web/home");
        // tos.html sits below home in the history; after acceptance the back press does not return
        // to it, so goBack is never called and the window finishes.
        Window.bridge(window, 0).acceptTermsOfServiceNoReload();

        window.onBackPressed();
        assertEquals(0, shadowOf(Window.page(window, 0)).getGoBackInvocations());
        assertTrue(window.isFinishing());
    }
}
