/*
 * Taps an app in a widget before the terms are accepted and follows each started screen until the
 * terms page opens. After acceptance, it checks that the same widget cell now opens a link
 * carrying the user ID, with no new app fetch and no queued job.
 */
package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.model.APIRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** J12: accepting the terms after a widget app tap gives the widget's links the user id without a reload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class WidgetTermsLinksTest {
    @Test
    @SuppressWarnings("unchecked")
    public void acceptingAfterAnAppTapPutsTheUserIdInTheLinks() throws Exception {
        // With this flag off, an app tap goes to the terms page instead of the store.
        String config = Phone.sampleConfig().replace("\"tosAcceptAppClickToAppStore\": true", "\"tosAcceptAppClickToAppStore\": false");
        // Starts without accepting the terms, and appends ?uid=anon to every click link through
        // the regex capture group.
        MyApplication app = Widgets.start(config, Widgets.apps(8).replaceAll("(link/click/[\\w.]+)", "$1?uid=anon"));
        int id = Widgets.place(WidgetProvider.class, 320, 250);
        Widgets.runWork();
        // At this size there is no banner, so App 2 sits in r1c2.
        Phone.runUntil(() -> Widgets.text(id, R.id.r1c2txt).equals("App 2"));

        // The tap goes through the details and splash screens to the terms page in the main window.
        Widgets.click(id, R.id.r1c2);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Builds each screen that gets started and idles a second so delayed starts fire, stopping
        // once the main window is next.
        while (!next.getComponent().getClassName().equals(ExpandedActivity.class.getName())) {
            // The class name comes from the started intent, so the cast cannot be checked at
            // compile time.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Robolectric.buildActivity(screen, next).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            next = shadowOf(app).getNextStartedActivity();
        }
        Robolectric.buildActivity(ExpandedActivity.class, next).setup();
        // The app remembers which app the tap was for while the terms are shown.
        assertEquals("com.example.app2", app.tosClickThroughAppId);

        Widgets.accept(app);
        // The user ID that the links are expected to carry after acceptance.
        String uid = "uid=" + APIRequester.getAppTapUserID();
        // The links change asynchronously after acceptance, so the tap is repeated until the
        // selected URL ends with the app's package and the user ID.
        Phone.runUntil(() -> {
            Widgets.click(id, R.id.r1c2);
            Intent tap = shadowOf(app).getNextStartedActivity();
            return tap != null && tap.getStringExtra("APPLICATION_SELECTED_URL").endsWith("/com.example.app2?" + uid);
        });
        // No recommendations were fetched, so the links were rewritten without reloading the
        // widget.
        assertFalse(Phone.received("GET /api/1/recommendations"));
        // No widget job is left in the queue either.
        assertTrue(Widgets.JobQueue.work.isEmpty());
    }
}
