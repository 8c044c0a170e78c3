/*
 * Starts DeepLinkActivity as the system would and checks the ExpandedActivity intent it hands on.
 * A VIEW link or extras choose the page and finder; the page picks the pager index and the loaded
 * URL; a partnerUserID in the link becomes the app's managed user ID and is sent with the config
 * request once terms are accepted. The launcher's four finder shortcuts each open the window on a
 * fixed page in a cleared task. follow() and classOf() start activities and load classes by name
 * for the tests.
 */
package com.jallevex.apptray.dev.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.DeepLinkActivity;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.user.UserManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** J3: VIEW links and the four finder shortcuts open the main window on their page. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Null in tests that never launch the window, so close() skips it.
     */
    private ActivityController<ExpandedActivity> window;

    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer(Window.config(), Phone.sampleApps());
    }

    @After
    public void close() {
        if (window != null) {
            Window.close(window);
        }
    }

    @Test
    public void linkOpensTheWindowOnItsPageForThePartnersUser() {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("apptap://open?page=games&finder=deal&partnerUserID=partner-7"));
        // Resolving the link through the package manager shows the manifest routes it to
        // DeepLinkActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkActivity.class.getName(), handler.activityInfo.name);

        // The link is made explicit with the resolved class, so that activity handles it.
        Intent next = follow(link.setClassName(app, handler.activityInfo.name));
        assertEquals(ExpandedActivity.class.getName(), next.getComponent().getClassName());
        window = Window.launch(next);
        // The games page is pager index 2, and its URL carries the finder from the link as a query
        // (games?finder=deal).
        assertEquals(2, Window.pager(window.get()).getCurrentItem());
        assertEquals("http://" + Phone.server.host() + "/web/games?finder=deal", Window.url(window.get(), 2));

        assertEquals("partner-7", APIRequester.getAppManagedUserID());
        assertEquals("partner-7", UserManager.getInstance(app).getUser().getPartnerUserID());
        Window.bridge(window.get(), 2).acceptTermsOfServiceNoReload();
        Phone.runUntil(() -> Phone.received("GET /api/2/config"));
        assertTrue(Phone.request("GET /api/2/config").contains("partnerUserID=partner-7"));
    }

    @Test
    public void pageComesFromTheExtrasOrDefaultsToHome() {
        // The page is trimmed and the finder appended: " videos " with finder app gives
        // videos&finder=app.
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)
                .putExtra("page", " videos ").putExtra("finder", "app");
        assertEquals("videos&finder=app", follow(extras).getStringExtra(ExpandedActivity.ARG_LAND_PAGE));

        // Kept so the test can show that an empty partnerUserID leaves the current managed user ID
        // unchanged.
        String generated = APIRequester.getAppManagedUserID();
        Intent noPage = new Intent(Intent.ACTION_VIEW, Uri.parse("apptap://open?finder=deal&partnerUserID="))
                .setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        Intent next = follow(noPage);
        // With no page in the link the window lands on home, which is pager index 0.
        assertEquals("home", next.getStringExtra(ExpandedActivity.ARG_LAND_PAGE));
        assertEquals(generated, APIRequester.getAppManagedUserID());
        window = Window.launch(next);
        assertEquals(0, Window.pager(window.get()).getCurrentItem());
    }

    @Test
    public void finderShortcutsOpenTheirPages() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        String[][] expected = {{"AppFinderActivity", "home&finder=app"}, {"GameFinderActivity", "home&finder=game"},
                {"DealFinderActivity", "home&finder=deal"}, {"VideoFinderActivity", "videos"}};
        // The package has five launcher entries: the four finder shortcuts checked below and one
        // more.
        assertEquals(5, entries.size());
        for (String[] shortcut : expected) {
            String name = "com.jallevex.apptray.dev.activity.launcher." + shortcut[0];
            assertTrue(name, entries.stream().anyMatch(e -> e.activityInfo.name.equals(name)));
            // Each shortcut is built from the launcher intent made explicit for it; it starts the
            // window with FLAG_ACTIVITY_CLEAR_TASK and finishes itself.
            Activity finder = Robolectric.buildActivity(classOf(name), new Intent(launcher).setClassName(app, name)).setup().get();
            Intent next = shadowOf(finder).getNextStartedActivity();
            assertEquals(ExpandedActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(shortcut[1], next.getStringExtra(ExpandedActivity.ARG_LAND_PAGE));
            assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
            assertTrue(finder.isFinishing());
        }
    }

    /** Starts the link activity as the system would and returns what it starts next. */
    private static Intent follow(Intent intent) {
        // The link activity must finish itself; what it started is then taken from the
        // application's queue.
        assertTrue(Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get().isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
