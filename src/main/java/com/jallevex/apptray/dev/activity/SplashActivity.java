package com.jallevex.apptray.dev.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.build.BuildParams;

/**
 * Splash screen activity
 */
public class SplashActivity extends Activity {

    public static final String LOG_TAG = "SplashActivity";
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int playServicesResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // SUCCESS means Play services are available. A user-resolvable error shows the dialog and stops
        // here. Any other error continues to the next screen.
        if (playServicesResultCode != ConnectionResult.SUCCESS) {
            try {
                if (GoogleApiAvailability.getInstance().isUserResolvableError(playServicesResultCode)) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, playServicesResultCode, 3836, null).show();
                    // This path never schedules the next screen.
                    return;
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Failed to check for the availability of the google play services.", ex);
            }
        }

        final String launchSource = getIntent().getStringExtra("EXTRA_LAUNCH_SOURCE");
        final boolean launchedFromWidget = getIntent().getBooleanExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", false);

        final String trackingLink = getIntent().getStringExtra("APPLICATION_SELECTED_URL");
        final String appID = getIntent().getStringExtra("APPLICATION_SELECTED");
        final String placement = getIntent().getStringExtra("PROMOTION_PLACEMENT");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean areWidgetsEnabled = AppPreferences.isHomescreenWidgetEnabled(prefs) || AppPreferences.is5AppsWidgetEnabled(prefs);
        // The tutorial shows automatically only when the build enables it, it has not been marked
        // as shown, and no widget is enabled.
        final boolean showIntro = BuildParams.inst.getIsUsingTutorialsScreens() && BuildParams.inst.getShouldAutoShowTutorialScreens() && !AppPreferences.isTutorialShown(prefs) && !areWidgetsEnabled;
        // The intro path waits 3000 ms, the direct path 1000 ms.
        long delayMillis = (showIntro) ? 3000 : 1000;

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The launch extras are always forwarded. The selection extras are forwarded only
                // when an appID was given.
                Intent intent = new Intent(SplashActivity.this, (showIntro) ? IntroActivity.class : ExpandedActivity.class);
                intent.putExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", launchedFromWidget);
                intent.putExtra("EXTRA_LAUNCH_SOURCE", launchSource);

                if (appID != null) {
                    intent.putExtra("APPLICATION_SELECTED", appID);
                    intent.putExtra("APPLICATION_SELECTED_URL", trackingLink);
                    intent.putExtra("PROMOTION_PLACEMENT", placement);
                }

                startActivity(intent);
                // Finishing removes the splash screen from the back stack.
                finish();
            }
        }, delayMillis);
    }
}
