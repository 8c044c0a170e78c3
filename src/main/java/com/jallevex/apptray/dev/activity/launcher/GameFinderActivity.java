/*
 * Opens the home page filtered to games once base creation finishes, using the page&finder= string
 * form.
 */
package com.jallevex.apptray.dev.activity.launcher;

import android.os.Bundle;

public class GameFinderActivity extends LauncherActivity {

    public static final String TAG = GameFinderActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openLandingPage("home&finder=game");
    }

}
