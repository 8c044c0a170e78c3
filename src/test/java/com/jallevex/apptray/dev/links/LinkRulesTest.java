/*
 * Checks link handling that needs no accepted terms. A tap on the detail screen is forwarded to
 * the splash screen, and the tap's app, link and placement go with it unless the tap comes from
 * history. Static helpers in AppTapTrackingLinkHandler recognise app-server links, read and extend
 * placements and campaign IDs, and route market links. Any web view configured with
 * AppTapWebViewClient sends the three store URL forms to the store and counts each through the
 * container callbacks; other pages load in place. Intents the code starts are read back from the
 * application shadow.
 */
package com.jallevex.apptray.dev.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.activity.SplashActivity;
import com.jallevex.apptray.dev.helpers.WebViewConfigurator;
import com.jallevex.apptray.dev.model.AppTapTrackingLinkHandler;
import com.jallevex.apptray.dev.model.AppTapWebViewClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16 rules before the terms are accepted: splash routing, app-server links, placements, store links. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts onAppStoreLoaded calls from the WebView client; three store URLs are expected to
     * raise it to 3.
     */
    private int storeLoads;
    /**
     * closeCurrentView returns false here, and onAppStoreLoaded only counts; the client reports to
     * these callbacks after each store link it takes over.
     */
    private final AppTapWebViewClient.AppTapWebViewContainerCallbacks callbacks = new AppTapWebViewClient.AppTapWebViewContainerCallbacks() {
        public boolean closeCurrentView() {
            return false;
        }

        public void onAppStoreLoaded() {
            storeLoads++;
        }
    };

    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer();
    }

    /**
     * Every tap in this class is expected to finish the detail screen at once; the returned intent
     * is what it started instead.
     */
    private Intent detail(Intent tap) {
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, tap).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void beforeAcceptanceOrFromHistoryTheTapGoesThroughTheSplash() {
        Intent tap = new Intent(app, AppDetailActivity.class).putExtra("APPLICATION_SELECTED", "com.example.notes")
                .putExtra("APPLICATION_SELECTED_URL", "http://" + Phone.server.host() + "/link/click/com.example.notes")
                .putExtra("PROMOTION_PLACEMENT", "homescreen_widget");
        Intent splash = detail(tap);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("com.example.notes", splash.getStringExtra("APPLICATION_SELECTED"));
        assertEquals(tap.getStringExtra("APPLICATION_SELECTED_URL"), splash.getStringExtra("APPLICATION_SELECTED_URL"));
        // The placement is forwarded with a _tos_accept suffix (homescreen_widget becomes
        // homescreen_widget_tos_accept), and the widget flag is set on the splash intent.
        assertEquals("homescreen_widget_tos_accept", splash.getStringExtra("PROMOTION_PLACEMENT"));
        assertTrue(splash.getBooleanExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", false));

        // A tap relaunched from recent tasks still goes to the splash screen, but the app
        // selection is not passed on.
        splash = detail(tap.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertNull(splash.getStringExtra("APPLICATION_SELECTED"));
    }

    @Test
    public void appServerLinksAndPlacements() {
        assertTrue(AppTapTrackingLinkHandler.isAppTapLink("http://" + Phone.server.host() + "/link/click/a"));
        assertFalse(AppTapTrackingLinkHandler.isAppTapLink("http://127.0.0.1:1/link/click/a"));
        assertFalse(AppTapTrackingLinkHandler.isAppTapLink("https://tracker.example/link/click/a"));
        assertTrue(AppTapTrackingLinkHandler.getExtraHeadersForUrl(app, "https://tracker.example/x", "tray").isEmpty());

        // %20 decodes to a blank placementID, so reachext_placement ("tray") is used; a non-blank
        // placementID wins over it, and with neither present the result is null.
        assertEquals("tray", AppTapTrackingLinkHandler.getPlacementIDFromLink("http://h/l?placementID=%20&reachext_placement=tray"));
        assertEquals("widget", AppTapTrackingLinkHandler.getPlacementIDFromLink("http://h/l?placementID=widget&reachext_placement=tray"));
        assertNull(AppTapTrackingLinkHandler.getPlacementIDFromLink("http://h/l"));
        // Campaign and sub-campaign IDs are appended with hyphens and null parts are skipped:
        // push, 12, 7 gives push-12-7, and push, null, 7 gives push-7.
        assertEquals("push-12-7", AppTapTrackingLinkHandler.addCampaignInfoToPlacement("push", "12", "7"));
        assertEquals("push-7", AppTapTrackingLinkHandler.addCampaignInfoToPlacement("push", null, "7"));
        assertEquals("push", AppTapTrackingLinkHandler.addCampaignInfoToPlacement("push", null, null));
        // reachext_cmp_id is added with & when the link already has a query and with ? otherwise,
        // IDs joined by a hyphen (12-7). A link that already has reachext_cmp_id is returned
        // unchanged.
        assertEquals("http://h/l?a=1&reachext_cmp_id=12", AppTapTrackingLinkHandler.addCampaignInfoToLink("http://h/l?a=1", "12", null));
        assertEquals("http://h/l?reachext_cmp_id=12-7", AppTapTrackingLinkHandler.addCampaignInfoToLink("http://h/l", "12", "7"));
        assertEquals("http://h/l?reachext_cmp_id=1", AppTapTrackingLinkHandler.addCampaignInfoToLink("http://h/l?reachext_cmp_id=1", "12", "7"));
    }

    @Test
    public void storeLinksInAnyAppWebViewGoToTheStore() {
        WebView webView = new WebView(app);
        AppTapWebViewClient client = new AppTapWebViewClient(app, callbacks, null, "full_app");
        WebViewConfigurator.configureWebView(app, "full_app", webView, client, callbacks, null);
        for (String store : new String[] {"market://details?id=com.example.words",
                "https://play.google.com/store/apps/details?id=com.example.words", "https://market.android.com/details?id=com.example.words"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, store));
            assertEquals(Uri.parse(store), shadowOf(app).getNextStartedActivity().getData());
        }
        assertEquals(3, storeLoads);
        // A page on the app server and a lookalike store host both stay in the WebView, so nothing
        // is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://" + Phone.server.host() + "/web/apps"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://store.example/details?id=com.example.words"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Without a store app for market:// links, the store's web page opens.
        String web = "http://play.google.com/store/apps/details?id=com.example.words";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // Only the http Play Store URL resolves to an activity; with checkActivities on, starting
        // an intent that nothing resolves throws instead of being recorded.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        assertTrue(AppTapTrackingLinkHandler.checkAndHandleMarketLink(app, "market://details?id=com.example.words", null));
        assertEquals(Uri.parse(web), shadowOf(app).getNextStartedActivity().getData());
    }
}
