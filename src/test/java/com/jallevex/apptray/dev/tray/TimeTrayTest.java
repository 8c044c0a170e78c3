/*
 * Follows a time trigger from the config to a revealed tray. After prepare, the test expects a
 * hidden TrayView, a tray-placement recommendations request and a "New Apps for You!"
 * notification. Tapping the notification reveals the tray in detail state, sends a view impression
 * and clears the notification. Finally the test backdates the last prep attempt and fires the
 * alarm again. It expects the alarm to be re-armed at the time of the "later" trigger.
 */
package com.jallevex.apptray.dev.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.view.TrayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J9: config triggers -> alarm -> prep receiver -> tray service -> "New Apps" -> a tap reveals the tray. */
@RunWith(RobolectricTestRunner.class)
public class TimeTrayTest {

    @Test
    public void alarmPreparesTheTrayAndTheNotificationTapRevealsIt() throws Exception {
        // "now" is five minutes past and due, "later" is three hours ahead, and "typo" has
        // clientTime "9:30", which is not in HHmm form; the end of the test expects "later" as the
        // next trigger.
        TrayPhone.startServer(TrayPhone.trigger("now", "apps-with-detail", TrayPhone.minutes(-5), true),
                TrayPhone.trigger("later", "apps", TrayPhone.minutes(180), true),
                TrayPhone.trigger("typo", "apps", "9:30", true));
        ServiceController<TrayServiceLockScreen> service = TrayPhone.prepare();
        Phone.runUntil(() -> !shadowOf(TrayPhone.notifications()).getAllNotifications().isEmpty());
        TrayView tray = (TrayView) TrayPhone.overlay(TrayView.class);
        assertEquals(View.GONE, tray.getVisibility());
        // Preparing fetches recommendations with placement=tray.
        assertTrue(Phone.request("GET /api/1/recommendations").contains("placement=tray"));

        Notification ready = shadowOf(TrayPhone.notifications()).getAllNotifications().get(0);
        assertEquals("New Apps for You!", shadowOf(ready).getContentTitle());
        TrayPhone.broadcast(shadowOf(ready.contentIntent).getSavedIntent());
        TrayPhone.deliver(service);

        assertEquals(View.VISIBLE, tray.getVisibility());
        // An apps-with-detail trigger opens in TRAY_DETAILS, with Chatter shown in the banner.
        assertEquals(TrayView.TrayState.TRAY_DETAILS, tray.getTrayState());
        assertEquals("Chatter", ((TextView) tray.findViewById(R.id.banner_app_title)).getText().toString());
        // The row's first child holds seven app icons.
        assertEquals(7, ((ViewGroup) ((ViewGroup) tray.findViewById(R.id.app_tray)).getChildAt(0)).getChildCount());
        Phone.runUntil(() -> Phone.received("POST /impr"));
        // The view impression lists chatter, notes, tasks and tunes with placementID=tray.
        assertEquals("POST /impr type=imprview&apps=com.example.chatter::,com.example.notes::,com.example.tasks::,com.example.tunes::&placementID=tray",
                Phone.request("POST /impr"));
        // Revealing the tray removes its notification.
        assertTrue(shadowOf(TrayPhone.notifications()).getAllNotifications().isEmpty());

        // The prep armed the tray alarm again: a minute on while the prep is that recent, then,
        // a minute later, at the next trigger's time.
        assertTrue(TrayPhone.trayAlarm().triggerAtTime > System.currentTimeMillis());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrayPhone.app());
        // Backdating the attempt by 61,000 ms puts it more than a minute in the past, so the next
        // firing schedules the following trigger.
        AppPreferences.setLastTrayPrepAttempt(prefs, System.currentTimeMillis() - 61_000);
        TrayPhone.fireAlarm();
        TrayPhone.deliver(service);
        TrayServiceLockScreen.Trigger next = TrayServiceLockScreen.getNextTriggerToPrepare(TrayPhone.app(), prefs);
        assertEquals("later", next.triggerId);
        // The alarm time must be within one second of the next time of "later".
        assertTrue(Math.abs(next.getNextTimeMillis() - TrayPhone.trayAlarm().triggerAtTime) < 1000);
    }
}
