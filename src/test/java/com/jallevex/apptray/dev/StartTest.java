/*
 * Robolectric tests of start-up: the application's first config load, the same load with Play
 * services reported missing, and how the splash hands launch extras on to ExpandedActivity. The
 * server is started once per class. Each config test registers the instance on the default
 * EventBus under the method name "onEvent", which stores the last ResultEvent. It then waits for
 * that event with Phone.runUntil. The application starts the load by itself, so those tests call
 * nothing to begin it. The launch tests build SplashActivity from the package's launch intent,
 * advance the looper, and check the intent the splash started.
 */
package com.jallevex.apptray.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.SplashActivity;
import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.helpers.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

import de.greenrobot.event.EventBus;

/** J1 and the first config load at start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Holds the latest ResultEvent, or null while none has arrived yet; a test sets it back to
     * null when it has to wait for a further event.
     */
    private ResultEvent result;

    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer();
    }

    /**
     * Overwrites rather than collects, so only the most recent event is ever checked.
     */
    public void onEvent(ResultEvent event) {
        result = event;
    }

    @Test
    public void applicationLoadsThePreTosConfigFromTheServer() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Uses the greenrobot register overload that names the subscriber method, which is why
        // onEvent carries no annotation.
        EventBus.getDefault().register(this, "onEvent");
        Phone.runUntil(() -> result != null);

        assertTrue(result.isSuccess());
        assertTrue(Phone.received("GET /api/2/config/pretos"));
        // Checks the parsed config, not only the raw reply: the full app menu's third entry must
        // open the native page "settings". get(2) throws if the menu has fewer than three entries.
        assertEquals("settings", app.configManager.getConfig().getFullApp().getMenu().get(2).getNativePageID());
        // The loaded config must also have been saved for offline use in the default shared
        // preferences.
        assertNotNull(AppPreferences.loadOfflineConfig(PreferenceManager.getDefaultSharedPreferences(app)));
        EventBus.getDefault().unregister(this);
    }

    /** A phone without Play services: the ad-id fetch ends at once, and a later fetch does not wait for it. */
    @Test
    @Config(shadows = NoPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesTheConfigIsLoadedAndFetchedAgain() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this, "onEvent");
        Phone.runUntil(() -> result != null);
        assertTrue(result.isSuccess());

        // The reset makes the next wait end on the second event, not on the first one again.
        result = null;
        app.configManager.fetchConfigNow();
        Phone.runUntil(() -> result != null);
        assertTrue(result.isSuccess());
        // Exactly two pretos requests are expected: the start-up load and the fetch above. A count
        // of one would mean the second fetch was never sent.
        assertEquals(2, Phone.server.requests().stream().filter(r -> r.startsWith("GET /api/2/config/pretos")).count());
        EventBus.getDefault().unregister(this);
    }

    /**
     * Robolectric shadow for GooglePlayServicesUtil; instrumentedPackages in the test's Config
     * makes Robolectric instrument that package, so that this replacement takes effect.
     */
    @Implements(GooglePlayServicesUtil.class)
    public static class NoPlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // SERVICE_MISSING is the answer a phone without Play services gives.
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    public void launcherIconOpensTheMainWindowWithTheLaunchExtras() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must point at SplashActivity.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        launch.putExtra("EXTRA_LAUNCH_SOURCE", "icon")
                .putExtra("APPLICATION_SELECTED", "com.example.chat")
                .putExtra("APPLICATION_SELECTED_URL", "http://example.test/link")
                .putExtra("PROMOTION_PLACEMENT", "widget");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // One second of looper time, the same as the screen command uses, is long enough for the
        // splash to start the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ExpandedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("icon", next.getStringExtra("EXTRA_LAUNCH_SOURCE"));
        assertEquals("com.example.chat", next.getStringExtra("APPLICATION_SELECTED"));
        assertEquals("widget", next.getStringExtra("PROMOTION_PLACEMENT"));
        // The splash finishes itself once it has handed over.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void selectionExtrasWithoutAnAppAreNotForwarded() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The extras carry no APPLICATION_SELECTED. Without it, the URL and placement are expected
        // to be dropped while the widget flag is still passed on.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", true)
                .putExtra("APPLICATION_SELECTED_URL", "http://example.test/link")
                .putExtra("PROMOTION_PLACEMENT", "widget");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ExpandedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", false));
        assertFalse(next.hasExtra("APPLICATION_SELECTED_URL") || next.hasExtra("PROMOTION_PLACEMENT"));
    }
}
