/*
 * Top-level settings page with two rows, one opening recommendations settings and one opening
 * notification settings. onCreateView inflates the layout and registers this fragment as the click
 * listener for both rows. onClick chooses the activity by view id. Each resume records a
 * "page_shown" event for the settings page.
 */
package com.jallevex.apptray.dev.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.activity.NotificationSettingsActivity;
import com.jallevex.apptray.dev.activity.RecommendationsSettingsActivity;
import com.jallevex.apptray.dev.helpers.EventTagger;

import java.util.Collections;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = "SettingsFragment";

    private View recosRow;
    private View notificationsRow;

    @Override
    public void onClick(View v) {
        try {
            Intent intent;
            // Any view id other than the two rows does nothing.
            switch (v.getId()) {
                case R.id.my_app_recos:
                    intent = new Intent(getActivity(), RecommendationsSettingsActivity.class);
                    // setFlags replaces all flags on the intent with FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                    break;
                case R.id.my_app_notifications:
                    intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated without a parent, so the root's layout parameters from the XML are not
            // applied.
            View result = inflater.inflate(R.layout.fragment_settings, null);

            recosRow = result.findViewById(R.id.my_app_recos);
            recosRow.setOnClickListener(this);

            notificationsRow = result.findViewById(R.id.my_app_notifications);
            notificationsRow.setOnClickListener(this);

            return result;
        } catch (Exception ignored) {
        }
        // Reached when inflation or a row lookup throws; the fragment then has no view.
        return null;
    }

    @Override
    public void onResume() {
        try {
            // Tagged before super.onResume, with a one-entry map of page to "settings".
            EventTagger.tagEvent(getContext(), "page_shown", Collections.singletonMap("page", "settings"));
            super.onResume();
        } catch (Exception ignored) {
        }
    }
}
