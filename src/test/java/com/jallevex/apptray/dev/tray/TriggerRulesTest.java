/*
 * Checks how lock-screen time triggers are chosen and ordered, using triggers a fake server serves
 * at minute offsets from now. After TrayPhone.arm(), each assertion reads getTimeTriggers through
 * ids(), once limited to the window and once unfiltered. The second test turns the opt-in off
 * through the settings page API and waits for the config to load before checking.
 */
package com.jallevex.apptray.dev.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** The Trigger rules J9 rests on: window bounds, sort order, dropped times, the opt-in. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {

    /**
     * Joins the trigger IDs in the order getTimeTriggers returns them, so one string comparison
     * checks both which triggers are present and their order; an empty list gives "".
     */
    private static String ids(boolean onlyInWindow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrayPhone.app());
        List<TrayServiceLockScreen.Trigger> triggers = TrayServiceLockScreen.getTimeTriggers(TrayPhone.app(), prefs, onlyInWindow, false);
        return triggers.stream().map(t -> t.triggerId).collect(Collectors.joining(","));
    }

    @Test
    public void windowRunsFromTenMinutesBeforeToThirtyAfterAndActiveTriggersSortFirst() throws Exception {
        // Offsets are in minutes from now. "hour24" gives a raw time of "2460" instead, and it
        // appears in neither expected list, so that time is dropped.
        TrayPhone.startServer(TrayPhone.trigger("ahead11", "apps", TrayPhone.minutes(11), true),
                TrayPhone.trigger("past31", "apps", TrayPhone.minutes(-31), true),
                TrayPhone.trigger("ahead9", "apps", TrayPhone.minutes(9), true),
                TrayPhone.trigger("later", "apps", TrayPhone.minutes(120), false),
                TrayPhone.trigger("past29", "apps", TrayPhone.minutes(-29), true),
                TrayPhone.trigger("earlier", "apps", TrayPhone.minutes(-120), true),
                TrayPhone.trigger("hour24", "apps", "2460", true));
        TrayPhone.arm();

        // The window opens ten minutes before a trigger and closes thirty minutes after it. So +9
        // and -29 fall inside, while +11 and -31 fall just outside; the earlier of the two
        // in-window triggers comes first.
        assertEquals("past29,ahead9", ids(true));
        // Unfiltered, the in-window triggers still lead; the future ones follow (+11, +120), then
        // the past ones (-120, -31).
        assertEquals("past29,ahead9,ahead11,later,earlier,past31", ids(false));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrayPhone.app());
        // The trigger to prepare is past29, the first of the in-window list.
        assertEquals("past29", TrayServiceLockScreen.getNextTriggerToPrepare(TrayPhone.app(), prefs).triggerId);
    }

    @Test
    public void withoutTheOptInNoTriggerCountsAndNoAlarmIsSet() throws Exception {
        // At one minute ago, this trigger would be inside the window if the opt-in were on.
        TrayPhone.startServer(TrayPhone.trigger("now", "apps", TrayPhone.minutes(-1), true));
        AppTapJavascriptAPI page = new AppTapJavascriptAPI(null, TrayPhone.app(), "settings", null);
        page.setTimeTriggerOptStatus("false");
        // Assertions must wait until the config has loaded, or the empty list could just mean
        // nothing was fetched yet.
        Phone.runUntil(() -> MyApplication.from(TrayPhone.app()).configManager.getConfig() != null);

        // With the opt-in off, even the unfiltered list is empty.
        assertEquals("", ids(false));
        assertNull(TrayPhone.trayAlarm());
        // The page still reports the trigger as enabled, so opting out hides triggers without
        // changing what is stored for them.
        assertTrue(page.getTriggers(false).startsWith("[{\"triggerId\":\"now\",\"enabled\":true,"));
    }
}
