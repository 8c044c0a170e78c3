/*
 * Adds list preferences at runtime to the notification settings screen and opens them through the
 * screen's own dialogs. For a single-choice list, a finger-style tap on a row must close the
 * dialog and store the picked value. A multi-select list without entries must open with no list
 * and store nothing on OK.
 */
package com.jallevex.apptray.dev.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.NotificationSettingsActivity;
import com.jallevex.apptray.dev.fragment.NotificationsSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens' own list dialogs, on list preferences put on a settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogSelectionTest {

    @Test
    public void listDialogShowsItsChoicesAsRowsAndStoresThePick() throws Exception {
        NotificationsSettingsFragment screen = open();
        // The preference is built on the fragment's context and added after the screen opens, so
        // the dialog comes from the screen's handling of list preferences.
        ListPreference list = new ListPreference(screen.getContext());
        list.setKey("tray_frequency");
        list.setEntries(new CharSequence[] {"Never", "Hourly", "Daily"});
        list.setEntryValues(new CharSequence[] {"0", "60", "1440"});
        // The default is "60", so reading "1440" afterwards shows that the tap changed the value.
        list.setDefaultValue("60");
        screen.getPreferenceScreen().addPreference(list);

        AlertDialog dialog = Screens.dialog(screen, "tray_frequency");
        ListView rows = dialog.getListView();
        assertEquals(3, rows.getAdapter().getCount());
        // getChildAt(2) is the third visible row. It matches the third entry because all three
        // rows fit without scrolling.
        View daily = rows.getChildAt(2);
        assertEquals("Daily", ((TextView) daily.findViewById(R.id.radio_button)).getText().toString());
        // A tap on the row, as the finger gives it.
        long now = SystemClock.uptimeMillis();
        float x = daily.getWidth() / 2f;
        float y = daily.getTop() + daily.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The pick closes the dialog, so the value is read only after the dialog is gone.
        Phone.runUntil(() -> !dialog.isShowing());
        assertEquals("1440", list.getValue());
        assertEquals("1440", prefs().getString("tray_frequency", null));
    }

    @Test
    public void multiSelectWithoutEntriesOpensEmptyAndStoresNothing() throws Exception {
        NotificationsSettingsFragment screen = open();
        MultiSelectListPreference choices = new MultiSelectListPreference(screen.getContext());
        choices.setKey("tray_kinds");
        screen.getPreferenceScreen().addPreference(choices);

        AlertDialog dialog = Screens.dialog(screen, "tray_kinds");
        // With no entries, the dialog has no list view at all.
        assertNull(dialog.getListView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.runUntil(() -> !dialog.isShowing());
        // Confirming an empty selection leaves the key absent from the preferences.
        assertFalse(prefs().contains("tray_kinds"));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static NotificationsSettingsFragment open() throws Exception {
        // There is no class-level setup here, so each opening of the screen starts the server
        // itself.
        Phone.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationSettingsActivity.class);
        NotificationsSettingsFragment screen = Screens.fragment(
                Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get(), NotificationsSettingsFragment.class);
        // Idling lets the fragment bind its preferences before rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
