package com.jallevex.apptray.dev.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.events.AppListOpenedEvent;
import com.jallevex.apptray.dev.model.AppTapTrackingLinkHandler;
import com.jallevex.apptray.dev.model.AppTapWebViewClient;
import com.jallevex.apptray.dev.model.WebPageUtil;

import de.greenrobot.event.EventBus;

/**
 * Display details of an application for download.
 */
public class AppDetailActivity extends AppCompatActivity implements
        AppTapWebViewClient.AppTapWebViewContainerCallbacks {
    private static final String LOG_TAG = AppDetailActivity.class.getSimpleName();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // A relaunch from recents would replay the original selection. Instead it routes to
            // the splash screen and this activity finishes.
            boolean isLaunchedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            if (isLaunchedFromHistory) {
                // Launched from the recent apps list: go through the splash screen instead.

                super.onCreate(savedInstanceState);

                Intent splashIntent = new Intent(getApplicationContext(), SplashActivity.class);
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(splashIntent);

                finish();
                return;
            }

            String trackingLink = getIntent().getStringExtra("APPLICATION_SELECTED_URL");
            String appID = getIntent().getStringExtra("APPLICATION_SELECTED");
            String placement = getIntent().getStringExtra("PROMOTION_PLACEMENT");

            boolean hasAcceptedTOS = MyApplication.from(getApplicationContext()).isTosAccepted();

            // Until the TOS is accepted, the selection is forwarded through the splash screen
            // rather than handled here.
            if (!hasAcceptedTOS) {
                super.onCreate(savedInstanceState);

                Intent splashIntent = new Intent(getApplicationContext(), SplashActivity.class);
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The data is set to the intent's own URI form. Intents that differ in data do not
                // compare equal under filterEquals.
                splashIntent.setData(Uri.parse(splashIntent.toUri(Intent.URI_INTENT_SCHEME)));
                splashIntent.putExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", true);
                splashIntent.putExtra("EXTRA_LAUNCH_SOURCE", "APP");
                if (appID != null) {

                    // A widget placement that goes through the acceptance flow is reported as
                    // homescreen_widget_tos_accept.
                    if ("homescreen_widget".equals(placement)) {
                        placement = "homescreen_widget_tos_accept";
                    }
                    splashIntent.putExtra("APPLICATION_SELECTED", appID);
                    splashIntent.putExtra("APPLICATION_SELECTED_URL", trackingLink);
                    splashIntent.putExtra("PROMOTION_PLACEMENT", placement);
                }
                startActivity(splashIntent);

                finish();

                return;
            }

            // Window features must be requested before any content is set.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_app_detail);

            // Try to launch the application first
            boolean launchedApp = launchApp(appID);

            // An installed app is opened directly, and the tracking link is never loaded.
            if (launchedApp) {
                finish();
                return;
            }

            Uri url = Uri.parse(trackingLink);
            // Reads apptap_dest from the URL fragment, using its last occurrence. For example,
            // "...#x=1&apptap_dest=abc&y=2" yields "abc". Without a '#', the fragment is empty and
            // the check fails.
            String fragmentParamsUrl = org.apache.commons.lang3.StringUtils.substringAfter(trackingLink, "#");
            fragmentParamsUrl = org.apache.commons.lang3.StringUtils.trimToEmpty(fragmentParamsUrl);
            if (fragmentParamsUrl.contains("apptap_dest=")) {
                String appTapDestinationParameterValue = org.apache.commons.lang3.StringUtils.substringAfterLast(fragmentParamsUrl, "apptap_dest=");
                appTapDestinationParameterValue = org.apache.commons.lang3.StringUtils.substringBefore(appTapDestinationParameterValue, "&");
                WebPageUtil.LaunchTarget launchTarget = WebPageUtil.LaunchTarget.fromTarget(appTapDestinationParameterValue);
                // An unrecognised destination falls through to the background tracking-link load.
                if (launchTarget != null) {
                    WebPageUtil.launchURL(this, url, placement, launchTarget);
                    finish();
                    return;
                }
            }

            new AppTapTrackingLinkHandler().loadTrackingLinkInBackground(
                this,
                url,
                appID,
                placement,
                this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to handle the on create event", ex);
        }
    }

    /**
     * Returns false when appID has no launch intent, or when resolving or starting it throws.
     */
    private boolean launchApp(String appID) {
        boolean launched = false;

        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(appID);

            if (intent != null) {
                startActivity(intent);
                launched = true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error launching app: " + appID, e);
        }
        return launched;
    }

    /**
     * Announces that the store page opened, then closes this pass-through screen.
     */
    @Override
    public void onAppStoreLoaded() {
        try {
            EventBus.getDefault().post(new AppListOpenedEvent());
            finish();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to handle the appstore loaded event", e);
        }
    }

    @Override
    public boolean closeCurrentView() {
        // nothing to close
        return false;
    }
}
