/*
 * Places widgets of different sizes from both providers, loads twelve apps once, and then
 * refreshes the five-apps widget. For each widget, layout() compares the visibility of rows,
 * banner, callout and title bars with the expected layout. The test also checks cell texts, click
 * targets, titles, star drawables read through star(), and icon sizes.
 */
package com.jallevex.apptray.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J12: each widget's size decides rows, banner, callout and title bar; the banner takes the first app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class WidgetLayoutTest {
    @Test
    public void sizeDecidesTheLayoutAndTheBannerTakesTheFirstApp() throws Exception {
        // Twelve apps are served, more than any of the layouts can show.
        Widgets.startAccepted(Phone.sampleConfig(), Widgets.apps(12));
        int tall = Widgets.place(WidgetProvider.class, 320, 400);
        int medium = Widgets.place(WidgetProvider.class, 320, 250);
        // A widget with no size still gets two rows, but no banner and no callout.
        int unsized = Widgets.place(WidgetProvider.class, 0, 0);
        int narrow = Widgets.place(WidgetProvider.class, 200, 110);
        // At 180 by 40, there is room for no rows, only the callout and the small title bar.
        int flat = Widgets.place(WidgetProvider.class, 180, 40);
        int five = Widgets.place(FiveAppsWidgetProvider.class, 320, 400);
        int fiveNarrow = Widgets.place(FiveAppsWidgetProvider.class, 180, 250);
        Widgets.runWork();
        // Waiting on the flat and five-apps widgets makes sure all the widgets have been drawn
        // before the refresh.
        Phone.runUntil(() -> Widgets.visible(flat, R.id.view_more_apps) && Widgets.visible(five, R.id.banner_container));
        // Both kinds share the ten apps the first load stored; the five-apps refresh asks for twelve.
        Widgets.click(five, R.id.btn_refresh);
        Widgets.runWork();
        // With the banner holding App 1, the five-column rows hold App 2–6 and App 7–11, so App 11
        // in r2c5 shows that the twelve-app reload arrived.
        Phone.runUntil(() -> Widgets.text(five, R.id.r2c5txt).equals("App 11"));
        // The latest request is the five-apps refresh, asking for twelve.
        assertTrue(Phone.request("GET /api/1/recommendations").contains("&count=12&"));

        // rows, banner, callout, title bar (full or small)
        layout(tall, 2, true, true, false);
        layout(medium, 2, false, true, false);
        layout(unsized, 2, false, false, false);
        // The narrow widget keeps one row and switches to the small title bar.
        layout(narrow, 1, false, false, true);
        layout(flat, 0, false, true, true);
        layout(five, 2, true, true, false);
        layout(fiveNarrow, 2, false, true, false);
        // With zero rows, the whole app panel is hidden, not just the rows.
        assertFalse(Widgets.visible(flat, R.id.app_content_panel));

        assertEquals("App 1", Widgets.text(tall, R.id.banner_app_title));
        assertEquals("social (Free)", Widgets.text(tall, R.id.banner_app_category));
        assertEquals("App 2", Widgets.text(tall, R.id.r1c1txt));
        // With no banner, the grid starts at App 1, and four columns by two rows end at App 8.
        assertEquals("App 1", Widgets.text(medium, R.id.r1c1txt));
        assertEquals("App 8", Widgets.text(medium, R.id.r2c4txt));
        assertEquals("App 6", Widgets.text(five, R.id.r1c5txt));
        assertEquals("App 11", Widgets.text(five, R.id.r2c5txt));
        // Without a banner, the five-column widget runs from App 1 to App 10.
        assertEquals("App 10", Widgets.text(fiveNarrow, R.id.r2c5txt));
        Widgets.click(tall, R.id.install_button);
        // The banner's install button opens the banner's own app, App 1.
        assertEquals("com.example.app1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("APPLICATION_SELECTED"));
        // The same cell of two widgets opens each one's own app.
        Widgets.click(tall, R.id.r1c1);
        assertEquals("com.example.app2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("APPLICATION_SELECTED"));
        Widgets.click(medium, R.id.r1c1);
        // The tall widget's r1c1 holds App 2 because of its banner, while the medium widget's r1c1
        // holds App 1.
        assertEquals("com.example.app1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("APPLICATION_SELECTED"));
        assertEquals("New apps picked for you", Widgets.text(tall, R.id.view_more_apps_message));
        assertEquals("Apps for you", Widgets.text(tall, R.id.widget_title_text));
        // App 1 is rated 150: one and a half stars.
        assertEquals(R.drawable.ic_star_black_24dp, star(tall, R.id.first_star));
        // The rating gives one full star, one half star and then an empty border star.
        assertEquals(R.drawable.ic_star_half_black_24dp, star(tall, R.id.second_star));
        assertEquals(R.drawable.ic_star_border_black_24dp, star(tall, R.id.third_star));
        // Icons are one column of the widget's width, at most 40dp.
        Phone.runUntil(() -> Phone.received("GET /img/icon/com.example.app10_32.png")
                && Phone.received("GET /img/icon/com.example.app9_40.png"));
    }

    // Checks one widget's layout. With zero rows both rows are hidden, with one only the top row
    // shows, and with two both show; exactly one of the two title bars is visible. The message
    // names the widget so a failure shows which one broke.
    private static void layout(int id, int rows, boolean banner, boolean callout, boolean smallTitle) {
        String at = "widget " + id;
        assertEquals(at, rows > 0, Widgets.visible(id, R.id.top_row));
        assertEquals(at, rows > 1, Widgets.visible(id, R.id.bottom_row));
        assertEquals(at, banner, Widgets.visible(id, R.id.banner_container));
        assertEquals(at, callout, Widgets.visible(id, R.id.view_more_apps));
        assertEquals(at, smallTitle, Widgets.visible(id, R.id.widget_title_bar_small));
        assertEquals(at, !smallTitle, Widgets.visible(id, R.id.widget_title_bar));
    }

    private static int star(int id, int starId) {
        // Reads the resource ID that the star's drawable was created from, using Robolectric's
        // drawable shadow.
        return shadowOf(((ImageView) Widgets.view(id, starId)).getDrawable()).getCreatedFromResId();
    }
}
