package com.jallevex.apptray.dev.activity.launcher;

import android.app.Activity;
import android.content.Intent;

import com.jallevex.apptray.dev.activity.ExpandedActivity;

/**
 * Base of the finder shortcuts: each opens the main window on its own landing page.
 */
public class LauncherActivity extends Activity {

    protected void openLandingPage(String page) {
        Intent intent = new Intent(this, ExpandedActivity.class);
        intent.putExtra(ExpandedActivity.ARG_LAND_PAGE, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
