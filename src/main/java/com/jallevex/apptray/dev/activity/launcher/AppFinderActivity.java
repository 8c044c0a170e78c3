/*
 * Opens the home page filtered to apps on creation, in the page&finder= form DeepLinkActivity
 * builds.
 */
package com.jallevex.apptray.dev.activity.launcher;

import android.os.Bundle;

public class AppFinderActivity extends LauncherActivity {

    public static final String TAG = AppFinderActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openLandingPage("home&finder=app");
    }

}
