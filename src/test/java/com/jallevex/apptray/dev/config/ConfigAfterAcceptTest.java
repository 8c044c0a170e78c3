/*
 * Checks what happens after the page accepts the terms. First it waits for the pre-terms load the
 * application starts by itself. It then restarts the server with a changed sample config, installs
 * one package, and turns the home-screen widget preference on. After that it calls
 * acceptTermsOfServiceNoReload as the page would. Once the second ResultEvent arrives, it checks
 * every expected query parameter of the full config request. It also checks where each part of the
 * answer ended up: the default preferences, the APIRequester values, the offline config, the
 * trigger times, the widget alarm and the private user preferences.
 */
package com.jallevex.apptray.dev.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;
import com.jallevex.apptray.dev.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import de.greenrobot.event.EventBus;

/** J7: after the page's acceptance the full config request is sent and its answer stored and applied. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAfterAcceptTest {
    /**
     * Events in arrival order: index 0 is the start-up load and index 1 is the load after
     * acceptance.
     */
    private final List<ResultEvent> results = new ArrayList<>();

    public void onEvent(ResultEvent event) {
        results.add(event);
    }

    @Test
    public void acceptingOnThePageFetchesTheFullConfigAndAppliesIt() throws Exception {
        Phone.startServer();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        EventBus.getDefault().register(this, "onEvent");
        Phone.runUntil(() -> results.size() == 1);
        // No user id may be stored before acceptance, which ties the id found later to the full
        // config.
        assertNull(prefs.getString("apptap_user_id", null));

        // A second config from the server, a user app installed and a home-screen widget placed.
        JsonObject second = JsonParser.parseString(Phone.sampleConfig()).getAsJsonObject();
        // App categories are given as id and display pairs; they are expected back in app_cats as
        // "id:Display" strings, in a set, so their order is not kept.
        second.getAsJsonObject("categories").getAsJsonObject("apps").add("types", JsonParser.parseString(
                "[{\"id\":\"video\",\"display\":\"Video\"},{\"id\":\"news\",\"display\":\"News\"}]"));
        JsonObject settings = second.getAsJsonObject("toolbar").getAsJsonObject("displaySettings");
        // The 90 and 45 minutes set here are read back through the AppPreferences interval
        // getters.
        settings.addProperty("configurationUpdateIntervalMinutes", 90);
        settings.addProperty("wifiConfigurationUpdateIntervalMinutes", 45);
        // The first display trigger's clientTime "0815" is expected to be stored as "08:15" under
        // the key "morning".
        second.getAsJsonObject("toolbar").getAsJsonArray("displayTriggers").get(0).getAsJsonObject().addProperty("clientTime", "0815");
        // The server restarts with the changed config so that the request sent after acceptance
        // gets it as its answer.
        Phone.startServer(second.toString(), Phone.sampleApps());
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // The installed package should appear in the request as installedApps=com.example.chat.
        shadowOf(app.getPackageManager()).installPackage(chat);
        // With the widget enabled, applying the config is expected to set an alarm for
        // WidgetProvider.
        AppPreferences.setHomescreenWidgetEnabled(prefs, true);

        // The API is called directly on a fresh WebView that loads nothing, so no page has to run.
        new AppTapJavascriptAPI(new WebView(app), app, null, null).acceptTermsOfServiceNoReload();
        Phone.runUntil(() -> results.size() == 2);

        assertTrue(results.get(1).isSuccess());
        String sent = Phone.request("GET /api/2/config");
        // Each parameter only has to appear somewhere in the request. The varying values come from
        // the APIRequester getters, so the test does not depend on what they return.
        for (String param : Arrays.asList("publisherID=YOUR_PUBLISHER_ID", "siteID=YOUR_SITE_ID",
                "partnerUserID=" + APIRequester.getAppManagedUserID(), "advertisingID=" + APIRequester.getAndroidAdID(),
                "timezone=" + APIRequester.getTimezoneInfo(), "language=en", "country=US",
                "appID=com.apptap.appfinder.tracfone", "tutorials=true", "showNotifications=true",
                "firebaseToken=" + APIRequester.getFirebaseToken(), "installedApps=com.example.chat")) {
            assertTrue(sent + " lacks " + param, sent.contains(param));
        }
        // The ad id placeholder must have been replaced, and this request must not carry
        // apptapUserID.
        assertFalse(sent, sent.contains("{AND_AD_ID_UNAVAIL}") || sent.contains("apptapUserID"));

        String userId = app.configManager.getConfig().getUserID();
        // The user id comes from the server's answer and starts with "user-".
        assertTrue(userId.startsWith("user-"));
        assertEquals(userId, prefs.getString("apptap_user_id", null));
        assertEquals(userId, APIRequester.getAppTapUserID());
        assertEquals(new HashSet<>(Arrays.asList("news:News", "video:Video")), prefs.getStringSet("app_cats", null));
        assertEquals(new HashSet<>(Arrays.asList("action:Action", "puzzle:Puzzle")), prefs.getStringSet("game_cats", null));
        // installed_apps_url is expected to be built from the running server's host.
        assertEquals("http://" + Phone.server.host() + "/api/1/apps/installed", prefs.getString("installed_apps_url", null));
        assertEquals("YOUR_SITE_ID", prefs.getString("apptap_site_id", null));
        assertEquals(90, AppPreferences.getConfigUpdateIntervalMins(prefs));
        assertEquals(45, AppPreferences.getConfigUpdateWifiIntervalMins(prefs));
        assertEquals(userId, AppPreferences.loadOfflineConfig(prefs).getUserID());
        assertEquals("08:15", AppPreferences.getTriggerTimeForKey(prefs, "morning"));
        assertTrue(AppPreferences.getFrequenciesLock(prefs).contains("unlock"));
        assertNotNull(Phone.alarmFor(WidgetProvider.class));
        SharedPreferences users = app.getSharedPreferences(app.getString(com.apptap.appfinder.tracfone.R.string.shared_preferences_private), 0);
        String userKey = app.getString(com.apptap.appfinder.tracfone.R.string.shared_preferences_object_user);
        // The user object in the private preferences may gain the id only later, so the test waits
        // for it rather than asserting at once.
        Phone.runUntil(() -> users.getString(userKey, "").contains(userId));
    }
}
