/*
 * Opens the notification settings screen once the sample config's frequencies are in the
 * preferences. It checks the row order, the labels and the switch states against the time-trigger
 * opt-in, and that opting in, changing a time and opting out arm, re-arm and cancel the tray
 * alarm. A second test shows that triggers the user touched keep their values when the config is
 * seeded again, while untouched ones follow the config. The helpers find rows through Screens and
 * idle the main looper after each tap.
 */
package com.jallevex.apptray.dev.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.apptap.appfinder.tracfone.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.NotificationSettingsActivity;
import com.jallevex.apptray.dev.fragment.NotificationsSettingsFragment;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.helpers.TriggerPreferences;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.receiver.OnTrayPrepAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17: the notification settings screen with the sample config's triggers (two time, one lock). */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    /**
     * These are the default shared preferences, which the screen writes and the assertions read.
     */
    private SharedPreferences prefs;
    /**
     * The alarm manager's shadow, read by trayAlarm.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void configLoaded() throws Exception {
        Phone.startServer();
        Context app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each test waits until frequencies are stored, so the rows built from the config exist
        // when the screen opens.
        Phone.runUntil(() -> AppPreferences.getFrequencies(prefs) != null);
    }

    @Test
    public void triggerSwitchesFollowTheOptInAndChangesReArmTheTrayAlarm() {
        NotificationsSettingsFragment screen = open();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
            keys.add(screen.getPreferenceScreen().getPreference(i).getKey());
        }
        // The two fixed rows come first, then the trigger rows in the order unlock, evening,
        // morning.
        assertEquals(Arrays.asList("show_notifications", "time_trigger_opt_status", "TRIGGER:ENABLED:USER:unlock",
                "TRIGGER:ENABLED:USER:evening", "TRIGGER:ENABLED:USER:morning"), keys);
        assertEquals("On unlock", text(screen, "TRIGGER:ENABLED:USER:unlock", R.id.switchWidget));
        // Trigger times are shown on a 12-hour clock with AM or PM.
        assertEquals("07:30 PM", text(screen, "TRIGGER:ENABLED:USER:evening", R.id.time));
        // Morning shows as checked even while the opt-in is off. The next check shows its row is
        // still disabled.
        assertTrue(checked(screen, "TRIGGER:ENABLED:USER:morning"));
        assertTriggersEnabled(screen, false);
        // Without the opt-in, no alarm targets the tray-prep receiver.
        assertNull(trayAlarm());

        // Opting in stores TRUE, enables every trigger row and arms the tray alarm.
        tap(screen, "time_trigger_opt_status", R.id.switchWidget);
        assertEquals(Boolean.TRUE, AppPreferences.getTimeTriggerOptStatus(prefs));
        assertTriggersEnabled(screen, true);
        ShadowAlarmManager.ScheduledAlarm alarm = trayAlarm();
        assertNotNull(alarm);

        tap(screen, "TRIGGER:ENABLED:USER:evening", R.id.time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time 21:05 must be shown as "09:05 PM" and stored as "21:05".
        picker.updateTime(21, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09:05 PM", text(screen, "TRIGGER:ENABLED:USER:evening", R.id.time));
        assertEquals("21:05", AppPreferences.getTriggerTimeForKey(prefs, "evening"));
        ShadowAlarmManager.ScheduledAlarm again = trayAlarm();
        // The alarm must be a different object from the first one, which shows it was set again
        // after the time change.
        assertTrue(again != null && again != alarm);

        // Opting out disables the rows again and cancels the alarm.
        tap(screen, "time_trigger_opt_status", R.id.switchWidget);
        assertTriggersEnabled(screen, false);
        assertNull(trayAlarm());
    }

    @Test
    public void aTriggerKeepsTheUsersChoiceWhileUntouchedOnesFollowTheConfig() throws Exception {
        NotificationsSettingsFragment screen = open();
        tap(screen, "time_trigger_opt_status", R.id.switchWidget);
        // Unlock is switched on and morning switched off, so both now carry the user's choice.
        tap(screen, "TRIGGER:ENABLED:USER:unlock", R.id.switchWidget);
        tap(screen, "TRIGGER:ENABLED:USER:morning", R.id.switchWidget);
        // The activity is finished, so the next open builds a fresh screen from the preferences.
        screen.getActivity().finish();

        JsonObject config = JsonParser.parseString(Phone.sampleConfig()).getAsJsonObject();
        // Only the second entry of displayTriggers is changed, to be on by default.
        config.getAsJsonObject("toolbar").getAsJsonArray("displayTriggers").get(1).getAsJsonObject().addProperty("onByDefault", true);
        // The changed config is seeded into the preferences directly, as a newly arrived config
        // would be.
        TriggerPreferences.seedTriggerPreferences(prefs, new Gson().fromJson(config, Config.class), RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();

        screen = open();
        assertTriggersEnabled(screen, true);
        // The touched triggers keep what the user chose, while evening, never touched, comes out
        // on.
        assertTrue(checked(screen, "TRIGGER:ENABLED:USER:unlock"));
        assertFalse(checked(screen, "TRIGGER:ENABLED:USER:morning"));
        assertTrue(checked(screen, "TRIGGER:ENABLED:USER:evening"));
        assertFalse(AppPreferences.isTriggerEnabledUser(prefs, "morning"));
        assertTrue(AppPreferences.isTriggerEnabledUser(prefs, "evening"));
    }

    /**
     * Returns the first scheduled alarm whose saved intent targets the tray-prep receiver, or null
     * if there is none. Alarms with no pending intent are skipped.
     */
    private ShadowAlarmManager.ScheduledAlarm trayAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(OnTrayPrepAlarmReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static NotificationsSettingsFragment open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationSettingsActivity.class);
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get();
        // Idling first lets the fragment attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return Screens.fragment(activity, NotificationsSettingsFragment.class);
    }

    private static void tap(NotificationsSettingsFragment screen, String key, int view) {
        // The click goes to a view inside the row, not to the row itself. The idle afterwards runs
        // any work the click posted.
        Screens.row(screen, key).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(NotificationsSettingsFragment screen, String key, int view) {
        return ((TextView) Screens.row(screen, key).findViewById(view)).getText().toString();
    }

    private static boolean checked(NotificationsSettingsFragment screen, String key) {
        return ((SwitchCompat) Screens.row(screen, key).findViewById(R.id.switchWidget)).isChecked();
    }

    private static void assertTriggersEnabled(NotificationsSettingsFragment screen, boolean enabled) {
        PreferenceScreen all = screen.getPreferenceScreen();
        // The loop starts at index 2 to skip the two fixed rows. It checks both the preference and
        // its row's switch, and the key is the message, so a failure names the row.
        for (int i = 2; i < all.getPreferenceCount(); i++) {
            assertEquals(all.getPreference(i).getKey(), enabled, all.getPreference(i).isEnabled());
            assertEquals(enabled, Screens.row(screen, all.getPreference(i).getKey()).findViewById(R.id.switchWidget).isEnabled());
        }
    }
}
