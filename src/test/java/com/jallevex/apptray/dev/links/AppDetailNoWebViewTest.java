/*
 * Follows a tracking link while every WebView fails to load its provider, to show the tap still
 * reaches the store. The nested shadow replaces Robolectric's WebView shadow for this class and
 * throws whenever its static flag is set. The test sets that flag, subscribes to
 * AppListOpenedEvent and starts the detail screen. It then waits for the event and expects the
 * next started activity to be the market page for the tapped app.
 */
package com.jallevex.apptray.dev.links;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;
import android.webkit.WebView;

import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.events.AppListOpenedEvent;
import com.jallevex.apptray.dev.push.Tos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import de.greenrobot.event.EventBus;

/** J16 (own class: the terms are accepted once per run): a tracking link while the system WebView can't be loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDetailNoWebViewTest.WebViewGone.class)
public class AppDetailNoWebViewTest {
    /**
     * Set by onEvent when the detail screen posts on the default EventBus; the test waits for it
     * to be non-null.
     */
    private AppListOpenedEvent opened;

    /**
     * Registered by name below, so this is the method EventBus calls for AppListOpenedEvent.
     */
    public void onEvent(AppListOpenedEvent event) {
        opened = event;
    }

    @Test
    public void withoutAWebViewTheTimeoutStillOpensTheStore() throws Exception {
        Phone.startServer();
        Tos.accept();
        // The flag is raised before the activity is built, so the first WebView the detail screen
        // creates already throws.
        WebViewGone.gone = true;
        EventBus.getDefault().register(this, "onEvent");
        String host = "http://" + Phone.server.host();
        // The to= target is URL-encoded so that it stays a single query value inside the click
        // link.
        String link = host + "/link/click/com.example.chatter?to=" + URLEncoder.encode(host + "/web/landing", StandardCharsets.UTF_8);
        Robolectric.buildActivity(AppDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra("APPLICATION_SELECTED", "com.example.chatter").putExtra("APPLICATION_SELECTED_URL", link)).setup();

        // Waiting for the event, not for a started activity, lets the detail screen finish its
        // fallback before the started intent is read.
        Phone.runUntil(() -> opened != null);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.chatter"), store.getData());
    }

    /** The system WebView as while it is being updated: loading its provider fails. */
    @Implements(WebView.class)
    public static class WebViewGone extends ShadowWebView {
        /**
         * Static, so every shadowed WebView in the run reads the same switch, whichever instance
         * Robolectric creates.
         */
        static boolean gone;

        @Implementation
        @Override
        public void ensureProviderCreated() {
            // Throws the same runtime exception the platform raises when no WebView is installed;
            // with the flag off, creation goes through to Robolectric's normal shadow.
            if (gone) {
                throw new AndroidRuntimeException("Failed to load WebView provider: No WebView installed");
            }
            super.ensureProviderCreated();
        }
    }
}
