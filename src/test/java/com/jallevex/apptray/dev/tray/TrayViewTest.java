/*
 * Covers a revealed TrayView. revealOnUnlock prepares a trigger of the given type, waits for the
 * notification and reveals the tray with an unlock. The first test checks the default state, the
 * scroll impression and the banner after an icon tap. It also checks that install opens app
 * details and expand opens the main window. The second test checks that an icon-only tray opens
 * details directly, minimizes after thirty seconds and shows its intro toast only once.
 */
package com.jallevex.apptray.dev.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.view.TrayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** J9: the revealed tray: app taps, details, install, expand, impressions, auto-dismiss and the intro toast. */
@RunWith(RobolectricTestRunner.class)
public class TrayViewTest {
    /**
     * Set by revealOnUnlock and destroyed after each test.
     */
    private ServiceController<TrayServiceLockScreen> service;

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * The trigger is one minute past, so it is due as soon as the alarm fires.
     */
    private TrayView revealOnUnlock(String type) throws Exception {
        TrayPhone.startServer(TrayPhone.trigger("now", type, TrayPhone.minutes(-1), true));
        service = TrayPhone.prepare();
        Phone.runUntil(() -> !shadowOf(TrayPhone.notifications()).getAllNotifications().isEmpty());
        TrayPhone.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TrayPhone.deliver(service);
        return (TrayView) TrayPhone.overlay(TrayView.class);
    }

    private static Intent nextActivity() {
        return shadowOf(TrayPhone.app()).getNextStartedActivity();
    }

    @Test
    public void tapsFillTheBannerInstallOpensDetailsAndExpandOpensTheMainWindow() throws Exception {
        // An apps-detail-on-tap trigger opens in TRAY_DEFAULT.
        TrayView tray = revealOnUnlock("apps-detail-on-tap");
        assertEquals(TrayView.TrayState.TRAY_DEFAULT, tray.getTrayState());
        Phone.runUntil(() -> Phone.received("POST /impr"));
        ViewGroup row = tray.findViewById(R.id.app_tray);
        ViewGroup icons = (ViewGroup) row.getChildAt(0);
        // Scrolling by the icon strip's width brings later icons into view; the appimp impression
        // lists blocks, words and racer.
        row.scrollTo(icons.getWidth(), 0);
        Phone.runUntil(() -> Phone.request("POST /impr").contains("appimp"));
        assertEquals("POST /impr type=appimp&apps=com.example.blocks::,com.example.words::,com.example.racer::&placementID=tray",
                Phone.request("POST /impr"));

        // The icon at index 2 is tasks: the banner shows Task Board and install shows the price
        // "$1.99".
        icons.getChildAt(2).performClick();
        assertEquals(TrayView.TrayState.TRAY_DETAILS, tray.getTrayState());
        assertEquals("Task Board", ((TextView) tray.findViewById(R.id.banner_app_title)).getText().toString());
        Button install = tray.findViewById(R.id.install_button);
        assertEquals("$1.99", install.getText().toString());
        // Install starts AppDetailActivity with the package and placement "tray".
        install.performClick();
        Intent detail = nextActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.tasks", detail.getStringExtra("APPLICATION_SELECTED"));
        assertEquals("tray", detail.getStringExtra("PROMOTION_PLACEMENT"));

        // Expand starts ExpandedActivity with from_tray true; a second later the tray is
        // TRAY_CLOSED.
        tray.findViewById(R.id.expand_button).performClick();
        Intent main = nextActivity();
        assertEquals(ExpandedActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("from_tray", false));
        TrayPhone.idle(1000);
        assertEquals(TrayView.TrayState.TRAY_CLOSED, tray.getTrayState());
    }

    @Test
    public void iconOnlyTrayOpensDetailsOnTapThenMinimizesAndShowsTheIntroOnce() throws Exception {
        TrayView tray = revealOnUnlock("apps");
        // An "apps" trigger is icon-only, and tapping the icon at index 1 opens details for notes
        // directly.
        assertEquals(TrayView.TrayState.TRAY_ICON_ONLY, tray.getTrayState());
        ((ViewGroup) ((ViewGroup) tray.findViewById(R.id.app_tray)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals("com.example.notes", nextActivity().getStringExtra("APPLICATION_SELECTED"));

        // After 30 s the tray is minimized and hidden, with the intro toast shown once.
        TrayPhone.idle(30_000);
        assertEquals(TrayView.TrayState.TRAY_MINIMIZED, tray.getTrayState());
        assertEquals(View.GONE, tray.getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());
        // Closing afterwards leaves the toast count at 1.
        tray.findViewById(R.id.close_button).performClick();
        TrayPhone.idle(1000);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
