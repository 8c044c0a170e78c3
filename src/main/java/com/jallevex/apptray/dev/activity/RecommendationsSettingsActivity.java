package com.jallevex.apptray.dev.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.fragment.RecommendationsSettingsFragment;

/**
 * Settings screen that shows RecommendationsSettingsFragment. The usage-access result the
 * fragment asks for (request 181) reaches the fragment through the FragmentActivity base.
 */
public class RecommendationsSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_recommendations);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new RecommendationsSettingsFragment()).commit();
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
