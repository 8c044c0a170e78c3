/*
 * Switch preference for one trigger id that draws its own SwitchCompat and turns each user toggle
 * into AppPreferences writes for that id. The constructor loads the summary and switch texts from
 * the switch preference style. onBindViewHolder pushes the checked state and texts into the row's
 * switch and then attaches one shared listener. The listener lets the change listener veto the new
 * value, stores the result, and marks the trigger as set by the user.
 */
package com.jallevex.apptray.dev.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.widget.Checkable;
import android.widget.CompoundButton;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.helpers.AppPreferences;

/**
 * Switch preference for a trigger; switching it on resets the trigger's last shown time.
 */
public class CustomSimpleSwitchPreference extends SwitchPreference {

  /**
   * One listener instance is created per preference, so every rebind reattaches the same object.
   */
  private final CheckedChangeListener checkedListener = new CheckedChangeListener();
  private CharSequence textOn;
  private CharSequence textOff;
  private String triggerId;
  private long defaultDelay;

  public CustomSimpleSwitchPreference(Context context, String id, short delay) {
    super(context, null, R.attr.switchPreferenceStyle, 0);

    // Each lookup pairs a primary styleable index with a fallback index. The array is recycled
    // once all values are read.
    TypedArray styledAttributes =
        context.obtainStyledAttributes(null, android.support.v14.preference.R.styleable.SwitchPreference, R.attr.switchPreferenceStyle, 0);
    setSummaryOn(TypedArrayUtils.getString(styledAttributes, 7, 0));
    setSummaryOff(TypedArrayUtils.getString(styledAttributes, 6, 1));
    setSwitchTextOn(TypedArrayUtils.getString(styledAttributes, 9, 3));
    setSwitchTextOff(TypedArrayUtils.getString(styledAttributes, 8, 4));
    setDisableDependentsState(TypedArrayUtils.getBoolean(styledAttributes, 5, 2, false));
    // The id keys every AppPreferences write made by the listener.
    this.triggerId = id;
    styledAttributes.recycle();

    defaultDelay = 60L;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // The row layout must contain a SwitchCompat with this id, or the cast fails. The title is
    // shown as the switch's own text.
    SwitchCompat switchCompat = (SwitchCompat) holder.findViewById(R.id.switchWidget);
    switchCompat.setText(getTitle());

    boolean isSwitchCompat = switchCompat instanceof SwitchCompat;

    // The listener is detached before setChecked, so restoring the saved state on bind does not
    // run the toggle handling and rewrite preferences.
    if (isSwitchCompat) {
      switchCompat.setOnCheckedChangeListener(null);
    }

    if (switchCompat instanceof Checkable) {
      switchCompat.setChecked(mChecked);
    }

    if (isSwitchCompat) {
      switchCompat.setTextOn(getSwitchTextOn());
      switchCompat.setTextOff(getSwitchTextOff());
      // Reattached only after the state and texts are set, so only later changes reach the
      // handler.
      switchCompat.setOnCheckedChangeListener(checkedListener);
    }

  }

  final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      // A vetoed value is flipped, and that flipped value is then applied to both the view and the
      // preference. For example, a refused switch-on (true) becomes false.
      if (!callChangeListener(isChecked)) {
        // Listener didn't like it, change it back.
        isChecked ^= true;
      }

      compoundButton.setChecked(isChecked);
      CustomSimpleSwitchPreference.this.setChecked(isChecked);
      // Runs on every toggle, vetoed or not, so the settings screen stops copying the system
      // default into this trigger's enabled flag.
      AppPreferences.setTriggerSetByUser(CustomSimpleSwitchPreference.this.getSharedPreferences(), triggerId);

      if (isChecked) {
        AppPreferences.setTriggerLastShown(CustomSimpleSwitchPreference.this.getSharedPreferences(), triggerId, 0L);
      }

    }
  }
}
