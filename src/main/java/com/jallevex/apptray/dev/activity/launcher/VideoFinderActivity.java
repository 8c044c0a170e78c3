/*
 * Opens the videos landing page directly, with no finder suffix, once base creation finishes.
 */
package com.jallevex.apptray.dev.activity.launcher;

import android.os.Bundle;

public class VideoFinderActivity extends LauncherActivity {

    public static final String TAG = VideoFinderActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openLandingPage("videos");
    }

}
