/*
 * Opens the main window on its settings page with the terms accepted, and waits for a page_shown
 * event for that page. Each of the two rows is tapped, and the intent it starts is opened with
 * open(). open checks the target class, the action bar title and that the preference fragment has
 * a list.
 */
package com.jallevex.apptray.dev.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.NotificationSettingsActivity;
import com.jallevex.apptray.dev.activity.RecommendationsSettingsActivity;
import com.jallevex.apptray.dev.fragment.NotificationsSettingsFragment;
import com.jallevex.apptray.dev.fragment.RecommendationsSettingsFragment;
import com.jallevex.apptray.dev.fragment.SettingsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J17: the main window's settings page and its two rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class, since the window and both screens use the same server.
        Phone.startServer();
    }

    @Test
    public void settingsPageIsTaggedAndItsRowsOpenBothSettingsScreens() {
        ExpandedActivity window = Screens.mainWindowWithTermsAccepted();
        // The event must name page_shown with the settings page in its eventData JSON.
        Phone.runUntil(() -> Phone.server.requests().stream().anyMatch(line -> line.startsWith("POST /api/1/event ")
                && line.contains("event=page_shown") && line.contains("eventData={\"page\":\"settings\"}")));

        SettingsFragment settings = Screens.fragment(window, SettingsFragment.class);
        // The tap only records the intent on the window's shadow, so open() builds the activity
        // from it.
        settings.getView().findViewById(R.id.my_app_notifications).performClick();
        open(shadowOf(window).getNextStartedActivity(), NotificationSettingsActivity.class, R.string.settings_notifications,
                NotificationsSettingsFragment.class);
        settings.getView().findViewById(R.id.my_app_recos).performClick();
        open(shadowOf(window).getNextStartedActivity(), RecommendationsSettingsActivity.class, R.string.settings_recommendations,
                RecommendationsSettingsFragment.class);
    }

    /**
     * Checks that the intent targets the expected screen, builds that activity from the same
     * intent, and compares its action-bar title with the given string. The named fragment must be
     * attached and have its list.
     */
    private static void open(Intent intent, Class<? extends AppCompatActivity> screen, int title, Class<? extends PreferenceFragmentCompat> content) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
        assertNotNull(Screens.fragment(activity, content).getListView());
    }
}
