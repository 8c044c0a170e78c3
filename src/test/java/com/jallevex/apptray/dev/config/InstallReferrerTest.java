/*
 * Loads the pre-terms config, accepts the terms as the page would, and checks that the first full
 * config request carries no install referrer. It then sends the store's INSTALL_REFERRER broadcast
 * with a referrer extra. Waiting for a third ResultEvent shows that the broadcast alone caused a
 * fetch. The referrer must be stored in the default preferences and sent in a second full config
 * request.
 */
package com.jallevex.apptray.dev.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** J7: the store's install referrer is kept and forces a config request that carries it. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private final List<ResultEvent> results = new ArrayList<>();

    public void onEvent(ResultEvent event) {
        results.add(event);
    }

    @Test
    public void referrerBroadcastIsStoredAndSentByTheForcedFetch() throws Exception {
        Phone.startServer();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this, "onEvent");
        Phone.runUntil(() -> results.size() == 1);
        new AppTapJavascriptAPI(new WebView(app), app, null, null).acceptTermsOfServiceNoReload();
        Phone.runUntil(() -> results.size() == 2);
        // Phone.request must return the latest full request, since this same call finds no
        // referrer here but finds one after the broadcast.
        assertFalse(Phone.request("GET /api/2/config").contains("installReferrer"));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_campaign=spring"));
        Phone.runUntil(() -> results.size() == 3);

        assertEquals("utm_source=store&utm_campaign=spring",
                AppPreferences.getGooglePlayInstallReferrer(PreferenceManager.getDefaultSharedPreferences(app)));
        // The trailing space keeps pretos requests out of the count, which leaves the two full
        // config requests.
        assertEquals(2, Phone.server.requests().stream().filter(l -> l.startsWith("GET /api/2/config ")).count());
        // The referrer is expected as sent, not URL-encoded, and followed by "&", so it is not the
        // last parameter.
        assertTrue(Phone.request("GET /api/2/config").contains("installReferrer=utm_source=store&utm_campaign=spring&"));
    }
}
