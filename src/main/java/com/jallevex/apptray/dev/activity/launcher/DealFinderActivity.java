package com.jallevex.apptray.dev.activity.launcher;

import android.os.Bundle;

/**
 * Launcher activity to open deal category in the app
 */
public class DealFinderActivity extends LauncherActivity {

    public static final String TAG = DealFinderActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openLandingPage("home&finder=deal");
    }
}
