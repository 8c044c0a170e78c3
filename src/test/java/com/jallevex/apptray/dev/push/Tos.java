/*
 * Accepts the terms through the JavaScript bridge of the main window's current page, then waits
 * for a new config request and a user ID. configRequests counts config requests in the server's
 * log, and callers compare two counts.
 */
package com.jallevex.apptray.dev.push;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Accepts the terms as the user does on the main window's page (its bridge call) and waits for the user's config. */
public final class Tos {
    public static void accept() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so the pager is laid out
        // and can be searched.
        ActivityController<ExpandedActivity> window = Robolectric.buildActivity(ExpandedActivity.class,
                new Intent(app, ExpandedActivity.class)).setup();
        ViewPager pager = window.get().findViewById(R.id.pager);
        // Each page is tagged with its position, so findViewWithTag returns null until the adapter
        // exists and the current page's view is attached.
        Phone.runUntil(() -> pager.getAdapter() != null && pager.findViewWithTag(pager.getCurrentItem()) != null);
        WebView page = pager.findViewWithTag(pager.getCurrentItem());
        // This count is taken after the window has opened, so a config request sent during startup
        // cannot satisfy the wait that follows.
        long configs = configRequests();
        ((AppTapJavascriptAPI) shadowOf(page).getJavascriptInterface("AppTapJavascriptAPI")).acceptTermsOfServiceNoReload();
        Phone.runUntil(() -> configRequests() > configs && APIRequester.getAppTapUserID() != null);
        // The window is taken down fully, so it does not stay resumed while the caller carries on.
        window.pause().stop().destroy();
    }

    public static long configRequests() {
        // The trailing space means only the exact /api/2/config path counts, not a longer path
        // that begins with it.
        return Phone.server.requests().stream().filter(line -> line.startsWith("GET /api/2/config ")).count();
    }
}
