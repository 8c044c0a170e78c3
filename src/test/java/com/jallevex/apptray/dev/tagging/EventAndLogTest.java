/*
 * Checks, in one sequence, when the two reporting channels reach the server. EventTagger events
 * are sent only after terms acceptance and once a user id exists. RemoteLogger messages go out
 * even before acceptance. Both are dropped while there is no active network. The test listens on
 * the default EventBus and counts ResultEvents to know when background steps have finished. At the
 * end it asserts exactly one event POST and one log POST.
 */
package com.jallevex.apptray.dev.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.helpers.EventTagger;
import com.jallevex.apptray.dev.helpers.RemoteLogger;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/** J8: tagged events (after acceptance, with a user id) and remote log messages reach the server; offline ones are dropped. */
@RunWith(RobolectricTestRunner.class)
public class EventAndLogTest {
    /**
     * Every ResultEvent the bus delivers is added here; the list size tells the test how many
     * results have arrived.
     */
    private final List<ResultEvent> results = new ArrayList<>();

    /**
     * Bus callback, registered under the method name "onEvent".
     */
    public void onEvent(ResultEvent event) {
        results.add(event);
    }

    @Test
    public void eventsNeedAcceptanceAndAUserLogsDoNotAndOfflineBothAreDropped() throws Exception {
        Phone.startServer();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        Map<String, String> info = Collections.singletonMap("page", "settings");
        EventBus.getDefault().register(this, "onEvent");
        // The first ResultEvent must arrive before any tagging starts.
        Phone.runUntil(() -> results.size() == 1);

        // before_tos is tagged before acceptance and must send nothing; the final count of one
        // event POST confirms this.
        offMainThread(() -> EventTagger.tagEvent(app, "before_tos", info));
        RemoteLogger.logMessage(app, "log before tos");
        // The log needs no acceptance, and its whole request line is checked.
        Phone.runUntil(() -> Phone.received("POST /log/error"));
        assertEquals("POST /log/error publisherID=YOUR_PUBLISHER_ID&siteID=YOUR_SITE_ID&appVersion=1.9.1.9&message=log before tos",
                Phone.request("POST /log/error"));

        // Accepting clears the user id until the full config brings the new one.
        new AppTapJavascriptAPI(new WebView(app), app, null, null).acceptTermsOfServiceNoReload();
        // After acceptance but before the new user id, no_user_yet is dropped too; the second
        // ResultEvent marks the end of this step.
        offMainThread(() -> EventTagger.tagEvent(app, "no_user_yet", info));
        Phone.runUntil(() -> results.size() == 2);

        // With the active network set to null, the offline event and the offline log are both
        // dropped; the saved network is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        offMainThread(() -> {
            EventTagger.tagEvent(app, "offline", info);
            RemoteLogger.logMessage(app, "log offline");
        });
        shadowOf(cm).setActiveNetworkInfo(network);
        EventTagger.tagEvent(app, "page_shown", info);
        Phone.runUntil(() -> Phone.received("POST /api/1/event"));
        // After the first event POST, the test keeps running for 500 ms more, so a late request
        // from an earlier dropped send would still show in the counts below.
        long settle = System.currentTimeMillis() + 500;
        Phone.runUntil(() -> System.currentTimeMillis() > settle);

        assertEquals("POST /api/1/event publisherID=YOUR_PUBLISHER_ID&siteID=YOUR_SITE_ID&apptapUserID="
                + APIRequester.getAppTapUserID() + "&partnerUserID=" + APIRequester.getAppManagedUserID()
                + "&event=page_shown&eventData={\"page\":\"settings\"}", Phone.request("POST /api/1/event"));
        assertTrue(APIRequester.getAppTapUserID().startsWith("user-"));
        // Across the whole run there is one event POST (page_shown) and one log POST (log before
        // tos).
        assertEquals(1, Phone.server.requests().stream().filter(l -> l.startsWith("POST /api/1/event ")).count());
        assertEquals(1, Phone.server.requests().stream().filter(l -> l.startsWith("POST /log/error ")).count());
    }

    /**
     * The new thread is joined, so the send runs off the main thread but has returned before the
     * next step.
     */
    private static void offMainThread(Runnable send) throws InterruptedException {
        Thread thread = new Thread(send);
        thread.start();
        thread.join();
    }
}
