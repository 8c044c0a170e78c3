/*
 * A recommendations settings screen built from rec_settings. When the build allows data collection
 * it adds switches at runtime. Between onResume and onPause it listens for preference changes.
 * Toggling the usage switch opens the system usage-access screen, and the result (request 181)
 * schedules or cancels a daily broadcast for TimedUsageStatsService. Changing either category set
 * sends that set to the server in a UserUpdateRequest, and the reply comes back to this fragment's
 * RequestListener methods. Each resume refills the game and app category pickers from the stored
 * "game_cats" and "app_cats" lists.
 */
package com.jallevex.apptray.dev.fragment;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.ApiSpiceManager;
import com.jallevex.apptray.dev.TimedUsageStatsService;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.app_configuration.CategoryType;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.model.error.ErrorManager;
import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.model.user.UserManager;
import com.jallevex.apptray.dev.network.userupdate.UserUpdate;
import com.jallevex.apptray.dev.network.userupdate.UserUpdateRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RecommendationsSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, RequestListener<User> {

    private static final String TAG = RecommendationsSettingsFragment.class.getSimpleName();


    /**
     * Set in onCreate; the runtime switches are added to it.
     */
    PreferenceScreen preferenceScreen;
    /**
     * Default shared preferences, used for the category lists and uploads. Listener registration
     * uses the preference manager's shared preferences instead.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // Read after returning from usage-access settings; if the key is missing, it is
            // treated as false.
            boolean shouldCollectInfo = prefs.getBoolean("use_apps_usge_info", false);
            // Matches the request code used in onSharedPreferenceChanged. The result code is
            // ignored, and the switch's stored value decides what happens.
            if (requestCode == 181) {
                Intent myIntent = new Intent(getActivity(), TimedUsageStatsService.class);
                Calendar calendar = Calendar.getInstance();
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Built with the same intent, request code 0 and no flags each time, so cancel()
                // matches the PendingIntent scheduled earlier.
                PendingIntent pending = PendingIntent.getBroadcast(getActivity(), 0, myIntent, 0);
                if (shouldCollectInfo) {
                    // The first run is now, and it repeats every TimeUnit.DAYS.toMillis(1) =
                    // 86,400,000 ms.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), TimeUnit.DAYS.toMillis(1), pending);
                } else {
                    alarmManager.cancel(pending);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Runs after super.onCreate, which creates the preference manager this call needs,
            // because onCreatePreferences is left empty.
            addPreferencesFromResource(R.xml.rec_settings);

            preferenceScreen = getPreferenceScreen();

            if (BuildParams.inst.getAllowAppDataCollection()) {
                SwitchPreference collectDataSwitch = new MarshmallowSwitchPreference(getActivity());
                // "use_apps" counts as on until the user changes it.
                collectDataSwitch.setDefaultValue(true);
                collectDataSwitch.setKey("use_apps");
                collectDataSwitch.setTitle(getString(R.string.settings_collect_data));
                collectDataSwitch.setSummary(getString(R.string.settings_collect_data_summary));
                collectDataSwitch.setLayoutResource(R.layout.custom_switch);
                preferenceScreen.addPreference(collectDataSwitch);

                // Usage access is granted in the usage-access settings, through app ops.
                boolean permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && ((AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getContext().getPackageName())
                        == AppOpsManager.MODE_ALLOWED;

                // The usage switch appears only when usage access is granted, on API 21 or later.
                // The usage-access settings action it opens needs API 21.
                if (permissionGranted) {
                    SwitchPreference usageDataSwitch = new MarshmallowSwitchPreference(getActivity());
                    // The same key is read in onActivityResult and matched in
                    // onSharedPreferenceChanged. Unlike "use_apps", it has no default value.
                    usageDataSwitch.setKey("use_apps_usge_info");
                    usageDataSwitch.setTitle(getString(R.string.settings_collect_data_usage));
                    usageDataSwitch.setSummary(getString(R.string.settings_collect_data_usage_summary));
                    usageDataSwitch.setLayoutResource(R.layout.custom_switch);
                    preferenceScreen.addPreference(usageDataSwitch);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Left empty; the preferences are loaded in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        try {
            if (preference instanceof MultiSelectListPreference) {
                MultiSelectDialogFragment dialogFragment = MultiSelectDialogFragment.newInstance(preference.getKey());
                // The target fragment lets the dialog find its preference through this fragment.
                // The tag is the one the support library uses for its own preference dialogs.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(),
                        "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else if (preference instanceof ListPreference) {
                ListPreferenceDialogFragment dialogFragment = ListPreferenceDialogFragment
                        .newInstance(preference.getKey());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(),
                        "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                // Other preference types get the library's default dialog.
                super.onDisplayPreferenceDialog(preference);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Unregistered here and registered again in onResume, so changes made while the screen
            // is paused trigger neither uploads nor the usage-access screen.
            getPreferenceManager()
                    .getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            getPreferenceManager()
                    .getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);

            MultiSelectListPreference myGamesPreference =
                    (MultiSelectListPreference) findPreference("rec_games_set");

            // A missing stored list gives an empty set, and the picker then gets empty arrays.
            final Set<String> gameCategorySet = sharedPreferences.getStringSet("game_cats", new HashSet<String>());

            List<CategoryType> categoryTypes = new ArrayList<>();
            for (String gameCategory : gameCategorySet) {
                categoryTypes.add(new CategoryType(gameCategory));
            }

            // Sorted using CategoryType's own ordering. Labels and ids are then filled in the same
            // order, so label i always belongs to id i.
            Collections.sort(categoryTypes);

            // Arrays are sized from the set, and each element yields exactly one CategoryType. For
            // example, a 3-element set fills indexes 0 to 2.
            CharSequence[] entriesCharSequence = new CharSequence[gameCategorySet.size()];
            CharSequence[] entryValuesCharSequence = new CharSequence[gameCategorySet.size()];
            int counter = 0;
            for (CategoryType categoryType : categoryTypes) {
                entriesCharSequence[counter] = categoryType.getDisplay();
                entryValuesCharSequence[counter] = categoryType.getId();
                counter++;
            }

            myGamesPreference.setEntries(entriesCharSequence);
            myGamesPreference.setEntryValues(entryValuesCharSequence);

            // Any exception thrown in here lands in onResume's catch.
            updateAppCategories();


        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the "rec_apps_set" picker from "app_cats" the same way the game picker is filled. If
     * the preference is missing it throws, and the caller catches it.
     */
    private void updateAppCategories() {
        MultiSelectListPreference myAppsPreference =
                (MultiSelectListPreference) findPreference("rec_apps_set");

        final Set<String> appCategorySet = sharedPreferences.getStringSet("app_cats", new HashSet<String>());

        List<CategoryType> categoryTypes = new ArrayList<>();
        for (String appCategory : appCategorySet) {
            categoryTypes.add(new CategoryType(appCategory));
        }

        Collections.sort(categoryTypes);

        CharSequence[] entriesCharSequence = new CharSequence[appCategorySet.size()];
        CharSequence[] entryValuesCharSequence = new CharSequence[appCategorySet.size()];
        int counter = 0;
        for (CategoryType categoryType : categoryTypes) {
            entriesCharSequence[counter] = categoryType.getDisplay();
            entryValuesCharSequence[counter] = categoryType.getId();
            counter++;
        }

        myAppsPreference.setEntries(entriesCharSequence);
        myAppsPreference.setEntryValues(entryValuesCharSequence);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if (key.equals("use_apps_usge_info")) {
                // Fires whenever the usage switch changes, on or off; onActivityResult then reads
                // the new value when the user comes back.
                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivityForResult(intent, 181);
            } else if (key.equals("use_apps")) {
            } else if ("rec_apps_set".equals(key)) {
                uploadCategories(false);
            } else if ("rec_games_set".equals(key)) {
                uploadCategories(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends only the list that changed and leaves the other null. For example, isGame true gives
     * null apps and the games list read through getRecGamesSet.
     */
    private void uploadCategories(boolean isGame) {
        User user = UserManager.getInstance(getContext()).getUser();
        ArrayList<String> recAppsCategories = !isGame ? new ArrayList<>(AppPreferences.getRecAppsSet(sharedPreferences))
                : null;
        ArrayList<String> recGamesCategories = isGame ? new ArrayList<>(AppPreferences.getRecGamesSet(sharedPreferences))
                : null;
        UserUpdate userUpdate = new UserUpdate(user.getPartnerUserID(), user.getApptapUserID(), user.getAdvertisingId(), recAppsCategories, recGamesCategories);
        // The result arrives in onRequestSuccess or onRequestFailure of this fragment.
        ApiSpiceManager.getSpiceManager(getContext()).execute(new UserUpdateRequest(userUpdate), this);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // The message shown comes from ErrorManager.captureException and is shown as a long toast.
        Toast.makeText(getContext(), ErrorManager.captureException(spiceException, getContext()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestSuccess(User user) {
        // A successful update is only logged.
        Log.d(TAG, "User updated: " + user);
    }

}
