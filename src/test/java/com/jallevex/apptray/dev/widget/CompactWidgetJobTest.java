/*
 * Starts the compact widget service for widget 7 with two messages served, waits for the first
 * message to be drawn, and checks its text, the message count, the click target and reuse of the
 * stored data on a second start.
 */
package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.ExpandedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J14: started for a widget, the compact service draws the user's first message, fetched once and then reused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class CompactWidgetJobTest {
    @Test
    public void startedForAWidgetItDrawsTheFirstMessage() throws Exception {
        // Two messages are served; m1 comes first and is the one the widget must show.
        String data = "{\"apps\": " + Widgets.apps(3) + ", \"messages\": ["
                + "{\"messageID\": \"m1\", \"shortTitle\": \"Weekend deals\", \"tagLine\": \"Games for less\", \"openIn\": \"full-app\"},"
                + "{\"messageID\": \"m2\", \"shortTitle\": \"New puzzles\", \"tagLine\": \"Try them\", \"openIn\": \"browser\"}]}";
        MyApplication app = Widgets.startAccepted(Phone.sampleConfig(), data);
        Intent start = new Intent(app, CompactWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // Fails early if the manifest does not declare the service for this intent.
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        // Without binding ID 7 to this component, there is no widget for the service to draw into.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, CompactWidgetService.class));

        Robolectric.buildService(CompactWidgetService.class, start).create().startCommand(0, 1);
        Phone.runUntil(() -> Widgets.view(7, R.id.message_title) != null && Widgets.text(7, R.id.message_title).equals("Weekend deals"));
        assertEquals("Games for less", Widgets.text(7, R.id.message_desc));
        // The count shows "2", matching the two messages in the payload.
        assertEquals("2", Widgets.text(7, R.id.notification_count));
        assertFalse(Widgets.visible(7, R.id.empty_view));
        Widgets.click(7, R.id.view_message);
        // Tapping the message opens ExpandedActivity.
        assertEquals(ExpandedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Started again, it draws the stored messages without asking the server.
        Robolectric.buildService(CompactWidgetService.class, start).create().startCommand(0, 2);
        // This is asserted with no wait, so the second draw does not depend on a network round
        // trip.
        assertEquals("Weekend deals", Widgets.text(7, R.id.message_title));
        // Across both starts, the server received exactly one recommendations request.
        assertEquals(1, Widgets.requests("GET /api/1/recommendations"));
    }
}
