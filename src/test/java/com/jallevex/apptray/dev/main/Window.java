/*
 * Holds the shared helpers for the main-window tests. config takes the sample config and puts in
 * MENU and a jsTemplate. intent and launch build ExpandedActivity and start it. pager, page, url,
 * script and bridge find a tab's WebView by its position tag and read from its Robolectric shadow.
 * close tears the activity down. Lookups are only meaningful after launch has returned, and close
 * is called after each test.
 */
package com.jallevex.apptray.dev.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.apptap.appfinder.tracfone.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/** The main window in this package's tests: a config with the menu they need, launch, pages, bridge. */
final class Window {
    /** Videos is the default entry; games has sub-pages; settings and tour are native pages. */
    static final String MENU = "[{id:'home',title:'Home'},{id:'videos',title:'Videos','default':true},"
            + "{id:'games',title:'Games',subMenu:[{id:'puzzle',title:'Puzzle','default':true},{id:'action',title:'Action'}]},"
            + "{id:'settings',title:'Settings',nativePageID:'settings'},{id:'tour',title:'Tour',nativePageID:'tutorial'}]";

    /**
     * Parses the sample config, replaces fullApp.menu with MENU and sets fullApp.jsTemplate; the
     * placeholders are filled per tab, so games with puzzle gives loadPage('games', 'puzzle').
     */
    static String config() throws IOException {
        JsonObject config = JsonParser.parseString(Phone.sampleConfig()).getAsJsonObject();
        JsonObject fullApp = config.getAsJsonObject("fullApp");
        fullApp.add("menu", JsonParser.parseString(MENU));
        fullApp.addProperty("jsTemplate", "loadPage('{MENU_ID}', '{SUB_MENU_ID}')");
        return config.toString();
    }

    static Intent intent(String landPage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpandedActivity.class);
        // A null land page leaves the extra off, so the window chooses the default menu entry.
        return landPage == null ? intent : intent.putExtra(ExpandedActivity.ARG_LAND_PAGE, landPage);
    }

    /** Starts the window as the system would and waits for its pages. */
    static ActivityController<ExpandedActivity> launch(Intent intent) {
        ActivityController<ExpandedActivity> window = Robolectric.buildActivity(ExpandedActivity.class, intent).setup();
        ViewPager pager = pager(window.get());
        // setup can return before the pages exist, so this waits until the adapter is set and page
        // 0 can be found.
        Phone.runUntil(() -> pager.getAdapter() != null && page(window.get(), 0) != null);
        return window;
    }

    static ViewPager pager(ExpandedActivity window) {
        return window.findViewById(R.id.pager);
    }

    static WebView page(ExpandedActivity window, int position) {
        // Pages are tagged with their Integer position, so a tab whose page has not been built
        // gives null.
        return pager(window).findViewWithTag(position);
    }

    static String url(ExpandedActivity window, int position) {
        return shadowOf(page(window, position)).getLastLoadedUrl();
    }

    static String script(ExpandedActivity window, int position) {
        return shadowOf(page(window, position)).getLastEvaluatedJavascript();
    }

    static AppTapJavascriptAPI bridge(ExpandedActivity window, int position) {
        // Returns the object the window registered under the name AppTapJavascriptAPI, so tests
        // can call it as the page's JavaScript would.
        return (AppTapJavascriptAPI) shadowOf(page(window, position)).getJavascriptInterface("AppTapJavascriptAPI");
    }

    /** Closes the window and takes this test's application off the shared event bus. */
    static void close(ActivityController<ExpandedActivity> window) {
        // Runs the activity through pause, stop and destroy in the order the system would use.
        window.pause().stop().destroy();
        EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
    }
}
