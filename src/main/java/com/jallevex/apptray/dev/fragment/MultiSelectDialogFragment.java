/*
 * newInstance stores the preference key in the arguments. onPrepareDialogBuilder copies the
 * preference's current values into selectedValues, pre-checks the rows whose value is in that
 * copy, and adds or removes values as rows are toggled. The OK button calls onDialogClosed(true)
 * itself. onDialogClosed writes the set only when the result is positive and the set exists, so
 * Cancel leaves the stored values untouched.
 */
package com.jallevex.apptray.dev.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Dialog for multi-select preferences. On OK it writes the checked set to the preference and
 * straight to the default shared preferences.
 */
public class MultiSelectDialogFragment extends PreferenceDialogFragmentCompat {
    private static final String TAG = "MultiSelectDialogFragment";

    /**
     * Stays null until the builder is prepared with both arrays present; onDialogClosed writes
     * nothing while it is null.
     */
    private Set<String> selectedValues;

    public static MultiSelectDialogFragment newInstance(String key) {
        final MultiSelectDialogFragment f = new MultiSelectDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        try {
            if (positiveResult && selectedValues != null) {
                ((MultiSelectListPreference) this.getPreference()).setValues(selectedValues);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The key comes from the arguments set in newInstance.
                String prefKey = getArguments().getString(ARG_KEY);
                // commit() writes synchronously, so the set is on disk before this method returns.
                sharedPreferences.edit().putStringSet(prefKey, selectedValues).commit();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        try {
            super.onPrepareDialogBuilder(builder);

            final MultiSelectListPreference preference = (MultiSelectListPreference) this.getPreference();
            if (preference.getEntries() == null || preference.getEntryValues() == null) {
                // Logs instead of throwing. The dialog then has only what super set up, and
                // selectedValues stays as it was.
                Log.e(TAG, "ListPreference requires an entries array and an entryValues array.");
            } else {
                // Holds the entry values, not the labels: the dialog shows getEntries(), and each
                // row index is mapped back to the value at that index.
                final CharSequence[] entries = preference.getEntryValues();

                // One flag per value, at the same index as the label that getEntries() shows.
                boolean[] currentlyChecked = new boolean[entries.length];

                // Each toggle in the dialog adds or removes an entry in this copy of the
                // preference's set, so it holds the edited selection when OK is pressed.
                selectedValues = new HashSet<>(preference.getValues());

                for (int i = 0; i < entries.length; i++) {
                    // The initial checked state comes from looking up each entry's value in the
                    // selected set.
                    currentlyChecked[i] = selectedValues.contains(entries[i]);
                }
                builder.setMultiChoiceItems(preference.getEntries(), currentlyChecked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if (isChecked) {
                                    // For example, checking row 2 adds entryValues[2] and
                                    // unchecking it removes the same value.
                                    selectedValues.add((String) entries[which]);
                                } else {
                                    selectedValues.remove((String) entries[which]);
                                }
                            }
                        });

                // Replaces the positive listener that super installed, so saving goes through the
                // direct onDialogClosed(true) call.
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MultiSelectDialogFragment.this.onDialogClosed(true);
                            }
                        });

                // A null listener makes Cancel only dismiss; the edited copy is then discarded
                // without being written.
                builder.setNegativeButton(getString(android.R.string.cancel), null);
            }
        } catch (Exception ignored) {
        }
    }
}
