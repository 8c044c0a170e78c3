/*
 * Starts the compact widget service for widget 7 while the server returns an empty app list, then
 * waits for the empty view to be drawn and checks that it is visible.
 */
package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J14: when the server has no apps, the compact widget shows its empty view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class CompactWidgetEmptyTest {
    @Test
    public void noAppsShowTheEmptyView() throws Exception {
        // "[]" is the app payload, so there is nothing to list.
        MyApplication app = Widgets.startAccepted(Phone.sampleConfig(), "[]");
        Intent start = new Intent(app, CompactWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // Binds ID 7 to the service's component, so the shadow AppWidgetManager has a widget to
        // update.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, CompactWidgetService.class));

        // Runs create and then startCommand with flags 0 and start ID 1, as the system would for a
        // started service.
        Robolectric.buildService(CompactWidgetService.class, start).create().startCommand(0, 1);
        // Drawing happens asynchronously, so visibility is only checked once the view exists.
        Phone.runUntil(() -> Widgets.view(7, R.id.empty_view) != null);
        assertTrue(Widgets.visible(7, R.id.empty_view));
    }
}
