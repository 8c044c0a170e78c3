/*
 * Builds the notification settings screen in onCreate rather than onCreatePreferences. It loads
 * the XML preferences, then adds a show-notifications switch, a time-trigger opt-in switch, and
 * one row per stored trigger. Ids from the lock frequency set become simple switches. Ids from the
 * frequency set become daily-time switches, each keyed by its user-enabled key. While the fragment
 * is resumed it listens to the shared preferences: most changes reschedule the tray alarm, and an
 * opt-in change enables or disables the trigger rows.
 */
package com.jallevex.apptray.dev.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.build.BuildParams;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class NotificationsSettingsFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = "NotificationsSettingsFragment";
  /**
   * Root screen, kept for adding rows here and for walking them when the opt-in changes.
   */
  PreferenceScreen preferenceScreen;
  private SharedPreferences prefs;
  private Context mContext;

  /*
   * (non-Javadoc)
   *
   * @see android.support.v7.preference.PreferenceFragmentCompat#onCreatePreferences(android.os.Bundle,
   * java.lang.String)
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    try {
      super.onCreate(savedInstanceState);
      mContext = this.getActivity();
      prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

      // The XML preferences are loaded first, so every row added below appears after them.
      addPreferencesFromResource(R.xml.notification_settings);
      preferenceScreen = getPreferenceScreen();

      SwitchPreference showNotifications = new MarshmallowSwitchPreference(mContext);
      showNotifications.setDefaultValue(true);
      showNotifications.setKey("show_notifications");
      showNotifications.setTitle(getString(R.string.settings_show_notifications));
      showNotifications.setSummary(getString(R.string.settings_show_notifications_summary));
      showNotifications.setLayoutResource(R.layout.custom_switch);
      preferenceScreen.addPreference(showNotifications);

      // This key makes MarshmallowSwitchPreference store toggles through
      // AppPreferences.setTimeTriggerOptStatus rather than as a plain boolean.
      SwitchPreference timeEnableOptIn = new MarshmallowSwitchPreference(mContext);
      timeEnableOptIn.setKey("time_trigger_opt_status");
      timeEnableOptIn.setTitle(getString(R.string.settings_enable_time_triggers_title));
      timeEnableOptIn.setSummary(getString(R.string.settings_enable_time_triggers_summary));
      timeEnableOptIn.setLayoutResource(R.layout.custom_switch);
      preferenceScreen.addPreference(timeEnableOptIn);


      boolean showTimeTriggers = true;
      boolean enabled = true;

      // Triggers are hidden only when the build requires opt-in, the build hides triggers until an
      // explicit choice, and no opt-in status is stored. For example, with both flags on and a
      // null status, the opt-in switch is hidden and no trigger rows are added.
      if (BuildParams.inst.getRequireTimeTriggerOptIn() && BuildParams.inst
          .getHideTimeTriggersUnlessExplicitOpt() && AppPreferences.getTimeTriggerOptStatus(prefs) == null) {
        showTimeTriggers = false;
      }

      // Looked up by key, so this returns the opt-in switch added above.
      SwitchPreference optInPref = (SwitchPreference) findPreference("time_trigger_opt_status");
      // With opt-in required, trigger rows start enabled only if the switch is checked. Otherwise
      // the switch is shown checked but locked, and rows stay enabled.
      if (BuildParams.inst.getRequireTimeTriggerOptIn()) {
        enabled = optInPref.isChecked();
        optInPref.setVisible(showTimeTriggers);
      } else {
        optInPref.setVisible(true);
        optInPref.setChecked(true);
        optInPref.setEnabled(false);
      }

      if (showTimeTriggers) {
        Set<String> frequenciesLock = AppPreferences.getFrequenciesLock(prefs);
        if (frequenciesLock != null) {
          for (String frequency : frequenciesLock) {

            if (frequency.startsWith("test_trigger_")) {
              continue;
            }

            CustomSimpleSwitchPreference customSimpleSwitchPreference =
                new CustomSimpleSwitchPreference(mContext, frequency, (short) 0);

            // Until the user touches a trigger, each screen build copies the system enabled value
            // into the user value, so system changes still show. Once the user has set it, the
            // user value is left alone.
            if (!AppPreferences.isTriggerSetByUser(prefs, frequency)) {
              AppPreferences.setTriggerEnabledUser(prefs, frequency,
                  AppPreferences.isTriggerEnabledSystem(prefs, frequency));
            }

            customSimpleSwitchPreference
                .setTitle(AppPreferences.getSuffixedName(prefs, frequency));
            // The user-enabled key is where the switch's checked state is persisted, and
            // isTriggerEnabledKey later recognises it when the opt-in changes.
            customSimpleSwitchPreference.setKey(AppPreferences.userTriggerEnabledKey(frequency));
            customSimpleSwitchPreference.setLayoutResource(R.layout.trigger_item);
            customSimpleSwitchPreference.setEnabled(enabled);
            preferenceScreen.addPreference(customSimpleSwitchPreference);
          }

        }

        Set<String> frequencies = AppPreferences.getFrequencies(prefs);

        if (frequencies != null) {

          // Time rows are sorted by id string, while simple rows follow the lock set's own
          // iteration order.
          List<String> sortedFrequencies = new LinkedList<>(frequencies);
          Collections.sort(sortedFrequencies);

          for (String frequency : sortedFrequencies) {

            if (frequency.startsWith("test_trigger_")) {
              continue;
            }

            CustomTimeSwitchPreference customTimeSwitchPreference =
                new CustomTimeSwitchPreference(mContext, frequency, (short) 0);

            String setTime24 = AppPreferences.getTriggerTimeForKey(prefs, frequency);
            setTime24 = StringUtils.defaultIfEmpty(setTime24, "");

            if (!AppPreferences.isTriggerSetByUser(prefs, frequency)) {
              AppPreferences.setTriggerEnabledUser(prefs, frequency,
                  AppPreferences.isTriggerEnabledSystem(prefs, frequency));
            }

            customTimeSwitchPreference.setTitle(getString(R.string.daily_at));
            customTimeSwitchPreference.setKey(AppPreferences.userTriggerEnabledKey(frequency));
            // Assigned before the row is added, because the row parses this text when it is bound.
            customTimeSwitchPreference.timeValue = setTime24;
            customTimeSwitchPreference.setLayoutResource(R.layout.trigger_time_switch_item);
            customTimeSwitchPreference.setEnabled(enabled);
            preferenceScreen.addPreference(customTimeSwitchPreference);
          }
        }

        // Test builds add a disabled, non-selectable row showing the time trigger offset. For
        // example, 90000 ms is shown as "90s (90000ms)".
        if(BuildParams.inst.getTestMode()) {
          Preference offsetPreference = new Preference(getContext());
          offsetPreference.setKey("time_trigger_offset_millis");
          long offsetInSeconds = TimeUnit.MILLISECONDS.toSeconds(TrayServiceLockScreen.getTimeTriggerOffset(getContext()));

          offsetPreference.setSummary("[DEBUG] Time triggers are offset: "
              + offsetInSeconds +"s ("+ TrayServiceLockScreen.getTimeTriggerOffset(getContext()) +"ms)");
          offsetPreference.setSelectable(false);
          offsetPreference.setEnabled(false);

          preferenceScreen.addPreference(offsetPreference);
        }
      }

    } catch (Exception e) {
      // ignored
    }

  }

  /*
   * (non-Javadoc)
   *
   * @see android.support.v7.preference.PreferenceFragmentCompat#onDisplayPreferenceDialog(android.support.v7.preference.Preference)
   */
  @Override
  public void onDisplayPreferenceDialog(Preference preference) {
    try {
      // List dialogs use this package's own dialog fragments, targeted back at this fragment and
      // shown under the library's preference dialog tag.
      if (preference instanceof MultiSelectListPreference) {
        MultiSelectDialogFragment dialog = MultiSelectDialogFragment.newInstance(preference.getKey());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
      } else if (preference instanceof ListPreference) {
        ListPreferenceDialogFragment dialog = ListPreferenceDialogFragment.newInstance(preference.getKey());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
      } else {
        super.onDisplayPreferenceDialog(preference);
      }
    } catch (Exception e) {
      // ignored
    }
  }

  @Override
  public void onPause() {
    try {
      super.onPause();
      // Pairs with the registration in onResume, so preference changes are handled only while the
      // fragment is resumed.
      getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    } catch (Exception e) {
      // ignored
    }

  }

  @Override
  public void onResume() {
    try {
      super.onResume();
      getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    } catch (Exception e) {
      // ignored
    }

  }

  /*
   * (non-Javadoc)
   *
   * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#
   * onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
   */
  @Override
  public void onSharedPreferenceChanged(final SharedPreferences preferences, String key) {
    try {
      // Every change except recs_timestamp reschedules the tray alarm, including the trigger
      // writes made by the switch rows.
      if (!key.equals("recs_timestamp")) {
        AlarmScheduler.scheduleTrayAlarm(getActivity());
      }

      // Enable or disable the trigger preferences when the opt in changes.
      if(key.equals("time_trigger_opt_status")){
        // The row update is posted to this thread's Looper, so it runs after the current change
        // callback returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Only the screen's direct children are visited. Trigger rows are enabled when the
            // stored opt-in is true and disabled when it is false.
            Boolean timeTriggerOptStatus = AppPreferences.getTimeTriggerOptStatus(preferences);

            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
              Preference preference = preferenceScreen.getPreference(i);

              if (AppPreferences.isTriggerEnabledKey(preference.getKey())) {
                preference.setEnabled(timeTriggerOptStatus);
              }
            }

          }
        });


      }


    } catch (Exception e) {
      // ignored
    }

  }

}
