/*
 * Drives the intro activity under Robolectric and checks its two exits. Each test builds the
 * activity and reaches a page's views through the fragment the pager holds for that position. It
 * then clicks either the image or the "not now" button. assertOpensTheMainWindow reads three
 * things: the next activity started through the intro's shadow, the tutorial-shown flag in the
 * default shared preferences, and whether the intro is finishing. The first test also shows that
 * clicking the image on page 0 starts nothing, so only the last page's image leaves the intro.
 */
package com.jallevex.apptray.dev.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.IntroActivity;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6: the five intro pages; "not now" and the last page open the main window and mark the tutorial shown. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @Test
    public void lastPageOpensTheMainWindow() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());

        // The image on page 0 is clicked before moving on, so the null check below proves that an
        // image on an earlier page starts no activity.
        page(intro, 0).findViewById(R.id.image).performClick();
        assertNull(shadowOf(intro).getNextStartedActivity());

        ((CirclePageIndicator) intro.findViewById(R.id.indicator)).setCurrentItem(4);
        // Idling the main looper runs whatever the indicator's page change queued, so the pager
        // reports item 4 before page 4 is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getCurrentItem());
        page(intro, 4).findViewById(R.id.image).performClick();
        assertOpensTheMainWindow(intro);
    }

    @Test
    public void notNowOpensTheMainWindow() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Checked before the click, so the true value asserted later can only come from the "not
        // now" click.
        assertFalse(AppPreferences.isTutorialShown(PreferenceManager.getDefaultSharedPreferences(intro)));
        page(intro, 0).findViewById(R.id.not_now_button).performClick();
        assertOpensTheMainWindow(intro);
    }

    private static View page(IntroActivity intro, int position) {
        // A fragment pager adapter tags each page's fragment as the prefix, the pager's id and the
        // position, for example position 4 under the pager id; a page that was never created gives
        // no fragment and this call throws.
        return intro.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static void assertOpensTheMainWindow(IntroActivity intro) {
        // Robolectric's getNextStartedActivity hands out each started intent once, so this reads
        // the start caused by the click just made.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ExpandedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPreferences.isTutorialShown(PreferenceManager.getDefaultSharedPreferences(intro)));
        assertTrue(intro.isFinishing());
    }
}
