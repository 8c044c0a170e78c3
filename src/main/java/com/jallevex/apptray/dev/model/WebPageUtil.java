package com.jallevex.apptray.dev.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jallevex.apptray.dev.activity.BrowserActivity;
import com.jallevex.apptray.dev.activity.DeepLinkActivity;
import com.jallevex.apptray.dev.activity.ExpandedActivity;

/**
 * Opens a link where its apptap_dest fragment parameter says.
 */
public class WebPageUtil {
    private static final String LOG_TAG = WebPageUtil.class.getSimpleName();

    public enum LaunchTarget {
        /** The device's browser. */
        BROWSER("browser"),
        /** The in-app BrowserActivity. */
        IN_APP_BROWSER("inappbrowser"),
        /** The main window, on the page the link names. */
        APP("app");

        private final String target;

        LaunchTarget(String target) {
            this.target = target;
        }

        /**
         * @return the target for an apptap_dest value, or null for an unknown value.
         */
        public static LaunchTarget fromTarget(String value) {
            for (LaunchTarget launchTarget : values()) {
                if (launchTarget.target.equalsIgnoreCase(value)) {
                    return launchTarget;
                }
            }
            return null;
        }
    }

    /**
     * The main window shows its configured pages, not arbitrary URLs: it opens on the landing page
     * the link's page/finder parameters name (as a deep link does), else home.
     */
    public static void launchURL(Context context, Uri url, String placement, LaunchTarget launchTarget) {
        Log.d(LOG_TAG, "Launching " + url + " for " + placement + " in " + launchTarget);
        Intent intent;
        switch (launchTarget) {
            case IN_APP_BROWSER:
                intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("ARG_URL", url.toString());
                break;
            case APP:
                intent = new Intent(context, ExpandedActivity.class);
                intent.putExtra(ExpandedActivity.ARG_LAND_PAGE, DeepLinkActivity.resolveLandingPage(context, url, null, "home"));
                break;
            default:
                intent = new Intent(Intent.ACTION_VIEW, url);
                break;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
