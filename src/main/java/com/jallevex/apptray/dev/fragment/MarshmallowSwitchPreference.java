/*
 * Switch preference that binds its row's switch view directly, shows the title on the switch and
 * the summary in a separate text view, and stores each toggle itself. The key
 * "time_trigger_opt_status" is stored through AppPreferences.setTimeTriggerOptStatus. Any other
 * key is written as a plain boolean under its own name.
 */
package com.jallevex.apptray.dev.fragment;

import android.content.Context;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.helpers.AppPreferences;

/**
 * Switch preference that binds its own switch view and writes its state to the shared preferences.
 */
public class MarshmallowSwitchPreference extends SwitchPreference
    implements CompoundButton.OnCheckedChangeListener {

  private static final String TAG = "MarshmallowSwitchPreference";

  public MarshmallowSwitchPreference(Context context) {
    super(context, null);
  }

  public MarshmallowSwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs, R.attr.switchPreferenceStyle);
  }

  public MarshmallowSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle, 0);
  }

  /**
   * Sync a switch view.
   */
  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);

    // The layout must supply switchWidget and a switchSummary TextView. The instanceof checks let
    // each step apply only to widget types that support it.
    View view = holder.findViewById(R.id.switchWidget);

    // Detached first so restoring the saved state does not call onCheckedChanged and write the
    // value back.
    if (view instanceof SwitchCompat) {
      ((SwitchCompat) view).setOnCheckedChangeListener(null);
    }

    if (view instanceof Checkable) {
      ((Checkable) view).setChecked(mChecked);
    }

    if (view instanceof TextView) {
      ((TextView) view).setText(getTitle());
    }
    if (view instanceof CompoundButton) {
      ((CompoundButton) view).setOnCheckedChangeListener(this);
    }

    TextView summaryView = (TextView) holder.findViewById(R.id.switchSummary);
    summaryView.setText(getSummary());
  }

  /*
   * (non-Javadoc)
   *
   * @see android.widget.CompoundButton.OnCheckedChangeListener#
   * onCheckedChanged(android.widget.CompoundButton, boolean)
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Sets mChecked directly instead of calling setChecked, so the base class neither persists nor
    // notifies here. The writes below do the storing.
    this.mChecked = isChecked;

    // With no key or preference manager there is nowhere to store the value, so only the in-memory
    // state changes.
    if(getKey() == null || getPreferenceManager() == null)
      return;

    buttonView.setOnCheckedChangeListener(null);

    if(getKey().equals("time_trigger_opt_status")){
      AppPreferences.setTimeTriggerOptStatus(getPreferenceManager().getSharedPreferences(), buttonView.isChecked());
    } else {
      getPreferenceManager().getSharedPreferences().edit().putBoolean(getKey(), buttonView.isChecked()).apply();
    }

    buttonView.setOnCheckedChangeListener(this);
  }

}
