/*
 * Shows a ListPreference's choices in a dialog and writes back the one picked.
 * onPrepareDialogBuilder checks that the preference has entries and entry values, fills the
 * builder from the preference and sets selectedIndex to the index of the stored value. Each tap
 * updates selectedIndex. A single-choice tap also reports itself as a positive click and dismisses
 * the dialog. onDialogClosed then maps selectedIndex to an entry value and stores it if the
 * preference's change listener accepts it. RadioChoiceAdapter supplies rows with a radio button
 * and an hour picker whose visibility follows the checked state.
 */
package com.jallevex.apptray.dev.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.apptap.appfinder.tracfone.R;

/**
 * <p>List preference dialog that shows its choices as radio buttons.</p>
 */
public final class ListPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * <p>Adapter that shows each choice as a radio button with an hour picker
     * beside it.</p>
     *
     * <p>The hour picker is only visible while the second or third choice is checked.</p>
     */
    static final class RadioChoiceAdapter extends ArrayAdapter<CharSequence> {

        /**
         * Kept only to look up the layout inflater in getView.
         */
        private Context context;

        public RadioChoiceAdapter(Context context) {
            super(context, R.layout.tray_item);
            this.context = context;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // View-holder reuse: a new row is inflated and its children cached in the tag, and a
            // recycled row reads them back instead of searching again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tray_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
                viewHolder.hourPicker = convertView.findViewById(R.id.hour_picker);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.radioButton.setText(getItem(position));
            final ViewHolder holder = viewHolder;
            // The listener is set again on every bind, so the captured position is always the row
            // being shown. For example, checking row 2 shows the picker, while checking row 0 or
            // unchecking any row hides it.
            viewHolder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    holder.hourPicker.setVisibility((isChecked && (position == 1 || position == 2)) ? View.VISIBLE : View.GONE);
                }
            });
            return convertView;
        }

        final static class ViewHolder {
            RadioButton radioButton;
            View hourPicker;
        }
    }

    /**
     * Index into the entry arrays, or -1 when the stored value matches no entry; onDialogClosed
     * treats -1 as no choice.
     */
    private int selectedIndex;
    private RadioChoiceAdapter adapter;

    /**
     * The key is stored under ARG_KEY, which the base class uses to find the preference again
     * through the target fragment.
     */
    public static ListPreferenceDialogFragment newInstance(String key) {
        final ListPreferenceDialogFragment
                fragment = new ListPreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        ListPreference preference = (ListPreference) getPreference();

        // Writes only on a positive close with a real index. For example, a stored value of "b"
        // among values ["a","b","c"] gives index 1, and tapping row 2 changes it to 2 and stores
        // "c".
        if (positiveResult && selectedIndex >= 0 && preference.getEntryValues() != null) {
            String value = preference.getEntryValues()[selectedIndex].toString();
            // The change listener can veto the new value; setValue runs only when it returns true.
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        adapter = new RadioChoiceAdapter(getContext());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }
        });

        ListPreference preference = (ListPreference) getPreference();

        // Throws here, after the adapter has already been given to the builder. Nothing in this
        // method catches the exception.
        if (preference.getEntries() == null || preference.getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }
        // Adapter rows show the display entries, not the stored values.
        adapter.addAll(preference.getEntries());

        // findIndexOfValue returns -1 when the value is absent, and then no row starts checked.
        selectedIndex = preference.findIndexOfValue(preference.getValue());
        builder.setSingleChoiceItems(preference.getEntries(), selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                        // Marks the click as BUTTON_POSITIVE in the base class, so the dismiss on
                        // the next line ends in onDialogClosed(true).
                        ListPreferenceDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
    }
}
