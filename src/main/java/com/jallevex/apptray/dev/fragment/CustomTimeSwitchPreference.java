/*
 * Switch preference for one daily time trigger whose row holds a SwitchCompat and a read-only time
 * field. The owning screen assigns timeValue as a 24-hour "HH:mm" string before the row is bound.
 * onBindViewHolder shows that time in the device's 12- or 24-hour style and opens a
 * TimePickerDialog on touch or click. A toggle and a picked time both write the same
 * AppPreferences entries for triggerId: set by user, a frequency entry, the stored time, the
 * enabled flag, and a zero last shown time when enabled. The inner TimeValue class converts
 * between the stored text and hour/minute fields.
 */
package com.jallevex.apptray.dev.fragment;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.helpers.AppPreferences;

import org.apache.commons.lang3.StringUtils;

/**
 * Switch preference for a daily time trigger with an editable time of day.
 */
public class CustomTimeSwitchPreference extends SwitchPreference {
  private static final String TAG = CustomTimeSwitchPreference.class.getSimpleName();
  private final TimeSwitchCheckedListener checkedListener;
  private CharSequence textOn;
  private CharSequence textOff;
  /**
   * Package-visible so the settings fragment can assign it. Every AppPreferences write here is
   * keyed by it.
   */
  String triggerId;
  /**
   * Must hold two numbers separated by ':' or a space before binding, because TimeValue parses it
   * without checks.
   */
  String timeValue;
  /**
   * Kept so a second touch or click does not open another picker while one is already showing.
   */
  private TimePickerDialog timePickerDialog;

  public CustomTimeSwitchPreference(Context context, String id, short delay) {
    super(context, null, R.attr.switchPreferenceStyle, 0);
    this.triggerId = id;
    // Built once so each bind reattaches the same listener.
    checkedListener = new TimeSwitchCheckedListener();


    // Summary and switch texts come from the library SwitchPreference style. Each lookup pairs a
    // primary index with a fallback index, and the array is recycled once read.
    TypedArray styledAttributes =
        context.obtainStyledAttributes(null, android.support.v14.preference.R.styleable.SwitchPreference,
            R.attr.switchPreferenceStyle, 0);
    setSummaryOn(TypedArrayUtils.getString(styledAttributes, 7, 0));
    setSummaryOff(TypedArrayUtils.getString(styledAttributes, 6, 1));
    setSwitchTextOn(TypedArrayUtils.getString(styledAttributes, 9, 3));
    setSwitchTextOff(TypedArrayUtils.getString(styledAttributes, 8, 4));
    setDisableDependentsState(TypedArrayUtils.getBoolean(styledAttributes, 5, 2, false));
    styledAttributes.recycle();
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // The time field is optional. All picker wiring below runs only when the layout provides it.
    EditText editText = (EditText) holder.findViewById(android.support.v7.appcompat.R.id.time);
    View switchView = holder.findViewById(R.id.switchWidget);

    boolean isSwitchCompat = switchView instanceof SwitchCompat;

    // Detached while the saved checked state is restored, so binding does not fire the toggle
    // handler and rewrite preferences.
    if (isSwitchCompat) {
      ((SwitchCompat) switchView).setOnCheckedChangeListener(null);
    }

    if (switchView instanceof Checkable) {
      ((Checkable) switchView).setChecked(mChecked);
    }

    if (isSwitchCompat) {
      ((SwitchCompat) switchView).setTextOn(getSwitchTextOn());
      ((SwitchCompat) switchView).setTextOff(getSwitchTextOff());
      ((SwitchCompat) switchView).setOnCheckedChangeListener(checkedListener);
    }

    if (editText != null) {
      // For example, stored "18:05" parses to hour 18 and minute 5, and shows as "06:05 PM" on a
      // 12-hour device.
      TimeValue timeValue = new TimeValue(this.timeValue);
      editText.setText(timeValue.formatLocalized());
      // TYPE_NULL keeps the soft keyboard away, so the picker is the only way to change the text.
      editText.setInputType(InputType.TYPE_NULL);

      // Returning true consumes the touch. The click listener below opens the same picker for
      // clicks that reach the view another way.
      editText.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          // The dialog starts at the stored time and follows the device's 12- or 24-hour setting.
          if (timePickerDialog == null || !timePickerDialog.isShowing()) {
            TimeValue timeValue = new TimeValue(CustomTimeSwitchPreference.this.timeValue);
            timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                  @Override
                  public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                    TimeValue timeValue = new TimeValue(hourOfDay, minute);
                    // The picked time is stored in 24-hour form whatever the display format. For
                    // example, 2:30 PM becomes "14:30".
                    CustomTimeSwitchPreference.this.timeValue = timeValue.format24Hour();
                    editText.setText(timeValue.formatLocalized());

                    // Picking a time leaves the switch unchanged. Its current checked state is
                    // written again along with the new time.
                    boolean enabled = CustomTimeSwitchPreference.this.isChecked();

                    AppPreferences.setTriggerSetByUser(
                        CustomTimeSwitchPreference.this.getSharedPreferences(), triggerId);
                    AppPreferences.addFrequency(
                        CustomTimeSwitchPreference.this.getSharedPreferences(), triggerId);
                    AppPreferences.setTriggerTimeUser(
                        CustomTimeSwitchPreference.this.getSharedPreferences(),
                        CustomTimeSwitchPreference.this.timeValue, triggerId);
                    AppPreferences.setTriggerEnabledUser(
                        CustomTimeSwitchPreference.this.getSharedPreferences(), triggerId, enabled);

                    if (enabled) {
                      AppPreferences.setTriggerLastShown(
                          CustomTimeSwitchPreference.this.getSharedPreferences(), triggerId, 0L);
                    }

                  }
                }, timeValue.hour, timeValue.minute, DateFormat.is24HourFormat(getContext()));
            timePickerDialog.show();
          }

          return true;
        }
      });

      // Same picker flow as the touch handler, for clicks delivered without a touch, such as from
      // a key press.
      editText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (timePickerDialog == null || !timePickerDialog.isShowing()) {
            TimeValue timeValue = new TimeValue(CustomTimeSwitchPreference.this.timeValue);
            timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                  @Override
                  public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                    TimeValue timeValue = new TimeValue(hourOfDay, minute);
                    CustomTimeSwitchPreference.this.timeValue = timeValue.format24Hour();
                    editText.setText(timeValue.formatLocalized());

                    boolean enabled = CustomTimeSwitchPreference.this.isChecked();

                    AppPreferences.setTriggerSetByUser(
                        CustomTimeSwitchPreference.this.getSharedPreferences(), triggerId);
                    AppPreferences.addFrequency(CustomTimeSwitchPreference.this.getSharedPreferences(),
                        triggerId);
                    AppPreferences.setTriggerTimeUser(
                        CustomTimeSwitchPreference.this.getSharedPreferences(),
                        CustomTimeSwitchPreference.this.timeValue,
                        triggerId);
                    AppPreferences.setTriggerEnabledUser(
                        CustomTimeSwitchPreference.this.getSharedPreferences(),
                        triggerId, enabled);

                    if (enabled) {
                      AppPreferences.setTriggerLastShown(CustomTimeSwitchPreference.this.getSharedPreferences(),
                          triggerId, 0L);
                    }

                  }
                }, timeValue.hour, timeValue.minute, DateFormat.is24HourFormat(getContext()));
            timePickerDialog.show();
          }
        }
      });
    }

  }

  final class TimeSwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      // Any exception from the writes below is caught and dropped, so none propagates back to the
      // switch view.
      try {

        // A vetoed value is flipped before it is applied. For example, a refused switch-off
        // (false) becomes true, and true goes to both the view and the preference.
        if (!callChangeListener(isChecked)) {
          // Listener didn't like it, change it back.
          isChecked ^= true;
        }

        compoundButton.setChecked(isChecked);
        CustomTimeSwitchPreference.this.setChecked(isChecked);

        AppPreferences.setTriggerSetByUser(
            CustomTimeSwitchPreference.this.getSharedPreferences(), triggerId);
        AppPreferences.addFrequency(CustomTimeSwitchPreference.this.getSharedPreferences(),
            triggerId);
        // The current time text is rewritten on every toggle, so the stored time and the enabled
        // flag are always written together.
        AppPreferences.setTriggerTimeUser(
            CustomTimeSwitchPreference.this.getSharedPreferences(),
            CustomTimeSwitchPreference.this.timeValue,
            triggerId);
        AppPreferences.setTriggerEnabledUser(
            CustomTimeSwitchPreference.this.getSharedPreferences(), triggerId, isChecked);

        if (isChecked) {
          AppPreferences.setTriggerLastShown(CustomTimeSwitchPreference.this.getSharedPreferences(),
              triggerId, 0L);
        }

      } catch (Exception e) {
        // ignored
      }
    }
  }


  /**
   * Hour (0-23) and minute of a trigger, used to convert between the stored 24-hour text and the
   * displayed text.
   */
  final class TimeValue {
    int hour;
    int minute;

    public TimeValue(int hour, int minute) {
      this.hour = hour;
      this.minute = minute;
    }

    public TimeValue(String time24) {
      // StringUtils.split treats both ':' and ' ' as separators and drops empty tokens. So "07:30"
      // and "07 30" both give {"07","30"}, and the input needs at least two numeric parts.
      String[] split = StringUtils.split(time24, ": ");
      this.hour = Integer.parseInt(split[0]);
      this.minute = Integer.parseInt(split[1]);
    }


    /**
     * The device's 24-hour setting is read on each call, so a changed setting applies at the next
     * bind.
     */
    public final String formatLocalized() {
      boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
      if (is24HourFormat) {
        return format24Hour();
      } else {
        return formatAmPm();
      }
    }

    /**
     * Hour 0 shows as 12 AM, 1-11 as AM, 12 as 12 PM, and 13-23 as hour minus 12 PM. For example,
     * 0:05 gives "12:05 AM" and 13:00 gives "01:00 PM".
     */
    private String formatAmPm() {
      if (hour == 0) {
        return String.format("%02d:%02d AM", 12, minute);
      } else if (hour < 12) {
        return String.format("%02d:%02d AM", hour, minute);
      } else if (hour == 12) {
        return String.format("%02d:%02d PM", hour, minute);
      } else {
        return String.format("%02d:%02d PM", hour - 12, minute);
      }
    }

    /**
     * Zero-padded storage form. For example, hour 9 and minute 5 give "09:05".
     */
    public final String format24Hour() {
      return String.format("%02d:%02d", hour, minute);
    }
  }
}
