/*
 * Tests the main window (ExpandedActivity) against a server started once per class with a config
 * whose menu is Window.MENU. It covers tabs, landing pages, tab changes requested by the page's
 * JavaScript bridge, titles, back handling, pull-to-refresh and cache mode on network loss. Each
 * test launches through Window.launch and stores the controller, and the @After hook tears that
 * window down. Window's helpers find each tab's WebView by its position tag and read what
 * Robolectric's shadow WebView last loaded or evaluated. Many steps idle the main looper so that
 * work the window queued has run before the checks.
 */
package com.jallevex.apptray.dev.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.IntroActivity;
import com.jallevex.apptray.dev.fragment.SettingsFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;

/** J2: the main window's tabs, landing page, bridge navigation, titles, back, reloads and cache mode. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
    /**
     * JUnit creates a new instance for each test, so this holds only the window the current test
     * launched.
     */
    private ActivityController<ExpandedActivity> controller;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test, so every test in the class shares one server, started with
        // the menu config and the sample apps.
        Phone.startServer(Window.config(), Phone.sampleApps());
    }

    @After
    public void close() {
        Window.close(controller);
    }

    @Test
    public void launchShowsTheMenuAsTabsOnTheDefaultPage() {
        // No land page extra is given, so the window must choose the menu entry marked default.
        controller = Window.launch(Window.intent(null).putExtra("EXTRA_LAUNCH_SOURCE", "icon"));
        ExpandedActivity window = controller.get();

        assertTrue(Phone.received("GET /api/2/config/pretos"));
        // The menu has five entries, so there are five pages: index 2 is Games and index 1 is
        // Videos, the default entry.
        assertEquals(5, Window.pager(window).getAdapter().getCount());
        assertEquals("Games", Window.pager(window).getAdapter().getPageTitle(2));
        assertEquals(1, Window.pager(window).getCurrentItem());
        assertEquals("http://" + Phone.server.host() + "/web/videos", Window.url(window, 1));
        assertEquals("http://" + Phone.server.host() + "/web/home", Window.url(window, 0));
        // The settings entry carries a nativePageID, so a SettingsFragment is among the window's
        // fragments rather than only web pages.
        assertTrue(window.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SettingsFragment));
    }

    @Test
    public void landingPageNamesTheTabAndPassesItsParametersToThePage() {
        // "nope" matches no menu id, and the window falls back to the default tab at index 1.
        controller = Window.launch(Window.intent("nope"));
        assertEquals(1, Window.pager(controller.get()).getCurrentItem());

        // Only "home" names the tab: the text after '&' becomes the page's query, giving
        // /web/home?finder=deal on tab 0.
        controller.newIntent(Window.intent("home&finder=deal"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Window.pager(controller.get()).getCurrentItem());
        assertEquals(0, ExpandedActivity.getLastNavPosition());
        assertEquals("http://" + Phone.server.host() + "/web/home?finder=deal", Window.url(controller.get(), 0));
    }

    @Test
    public void pageSelectsTabsAndSetsTitles() {
        controller = Window.launch(Window.intent("home"));
        ExpandedActivity window = controller.get();

        // The call is made as page 0's JavaScript would make it; the pager moves to 1, and the
        // window evaluates onTabVisible in the page now shown and onTabHidden in the page left
        // behind.
        Window.bridge(window, 0).setTab("videos");
        assertEquals(1, Window.pager(window).getCurrentItem());
        assertTrue(Window.script(window, 1).contains("onTabVisible"));
        assertTrue(Window.script(window, 0).contains("onTabHidden"));

        Window.bridge(window, 1).setPageTitle("videos", null, "Top videos");
        assertEquals("Top videos", window.getSupportActionBar().getTitle());

        // Settings is a native page at index 3, so the videos page is told it is hidden.
        Window.bridge(window, 1).setTab("settings");
        assertEquals(3, Window.pager(window).getCurrentItem());
        assertTrue(Window.script(window, 1).contains("onTabHidden"));

        Window.bridge(window, 1).setTab("videos");
        // Tour maps to the tutorial native page, which starts IntroActivity instead of moving the
        // pager, so the current item stays at 1 and videos is told it is visible again.
        Window.bridge(window, 1).setTab("tour");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IntroActivity.class.getName(), shadowOf(window).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Window.pager(window).getCurrentItem());
        assertTrue(Window.script(window, 1).contains("onTabVisible"));

        // Fires the shadow's page-load callbacks and then calls refresh on the "WebContent"
        // interface; afterwards the action bar title is back to app_tray_title rather than "Top
        // videos".
        shadowOf(Window.page(window, 1)).performSuccessfulPageLoadClientCallbacks();
        ((com.jallevex.apptray.dev.fragment.WebContentFragment) shadowOf(Window.page(window, 1)).getJavascriptInterface("WebContent")).refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(window.getString(R.string.app_tray_title), window.getSupportActionBar().getTitle());
    }

    @Test
    public void subPageThatDoesNotReportBackInTimeIsReloaded() {
        controller = Window.launch(Window.intent("home"));
        ExpandedActivity window = controller.get();
        String games = "http://" + Phone.server.host() + "/web/games";

        // Games has sub-pages, so the window fills the jsTemplate with MENU_ID games and
        // SUB_MENU_ID puzzle and evaluates loadPage('games', 'puzzle') in page 2.
        Window.bridge(window, 0).setTab("games", "puzzle");
        assertTrue(Window.script(window, 2).contains("loadPage('games', 'puzzle')"));
        Window.page(window, 2).loadUrl(games + "/puzzle");
        Window.bridge(window, 2).pageLoadedResponse(true, "games", "puzzle");
        // The page reported the sub-page loaded, so after 20 seconds the URL still ends in /puzzle
        // and no reload happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(games + "/puzzle", Window.url(window, 2));

        Window.bridge(window, 2).setTab("games", "action");
        Window.page(window, 2).loadUrl(games + "/action");
        // No pageLoadedResponse arrives this time, so once 20 seconds pass the window reloads the
        // games root and /action is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(games, Window.url(window, 2));

        Window.page(window, 2).loadUrl(games + "/action");
        // A report of false also makes the window reload the games root.
        Window.bridge(window, 2).pageLoadedResponse(false, "games", "action");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(games, Window.url(window, 2));
    }

    @Test
    public void backGoesBackInThePageBeforeClosingTheWindow() {
        controller = Window.launch(Window.intent("home"));
        ExpandedActivity window = controller.get();
        shadowOf(Window.page(window, 0)).pushEntryToHistory("http://" + Phone.server.host() + "/web/home");
        // Two history entries let the page go back, so the first back press calls goBack instead
        // of closing the window.
        shadowOf(Window.page(window, 0)).pushEntryToHistory("http://" + Phone.server.host() + "/web/details");

        window.onBackPressed();
        assertEquals(1, shadowOf(Window.page(window, 0)).getGoBackInvocations());
        assertFalse(window.isFinishing());
        // After one goBack the shadow history holds a single entry, so the page cannot go back and
        // this press finishes the window.
        window.onBackPressed();
        assertTrue(window.isFinishing());
    }

    @Test
    public void pullToRefreshWaitsForTheTermsThenReloadsThePage() throws Exception {
        controller = Window.launch(Window.intent("home"));
        ExpandedActivity window = controller.get();
        View layout = window.findViewById(R.id.ptr_layout);
        String home = "http://" + Phone.server.host() + "/web/home";

        // The page is left on a sub-path, so a reload shows as a return to /web/home.
        Window.page(window, 0).loadUrl(home + "/details");
        // Before the terms are accepted the pull reloads nothing, and the URL stays on /details.
        pull(layout);
        assertEquals(home + "/details", Window.url(window, 0));

        Window.bridge(window, 0).acceptTermsOfServiceNoReload();
        // Acceptance enables the page's parent view once its work is done, and the second pull
        // waits for that.
        Phone.runUntil(() -> ((View) Window.page(window, 0).getParent()).isEnabled());
        pull(layout);
        // After acceptance a pull loads the tab's base URL, not the sub-path it was on.
        assertEquals(home, Window.url(window, 0));
    }

    @Test
    public void networkLossSwitchesThePagesToTheCache() {
        controller = Window.launch(Window.intent("home"));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is set to a disconnected wifi network; the window learns of this only
        // from the broadcast below.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The videos tab at index 1 is now set to load only from cache.
        assertEquals(WebSettings.LOAD_CACHE_ONLY, Window.page(controller.get(), 1).getSettings().getCacheMode());
    }

    /**
     * A pull on the layout. Robolectric draws no frames, so where the spinner's animation ends and
     * the layout calls its listener, the test calls that listener.
     */
    private static void pull(View view) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view;
        long t = SystemClock.uptimeMillis();
        // Touches at the horizontal middle of the layout, starting 10 px from the top.
        int x = layout.getWidth() / 2;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves down in 60 px steps from 40 to 1000, which is 17 moves, with event times rising by
        // the same amounts, so the drag passes the distance needed to trigger a refresh.
        for (int y = 40; y <= 1000; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // A layout that refused the pull, such as one disabled before the terms are accepted, is
        // not refreshing, so no listener is called.
        if (layout.isRefreshing()) {
            // The listener is read by reflection from the library's private mListener field, so a
            // change to that field's name breaks this helper.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        }
        // Idles two seconds of looper time so the reload the listener queued has run before the
        // caller checks the URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
