package com.jallevex.apptray.dev.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.fragment.NotificationsSettingsFragment;

/**
 * Settings screen that shows NotificationsSettingsFragment.
 */
public class NotificationSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_notifications);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new NotificationsSettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up returns to the settings page of the main window that opened this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
