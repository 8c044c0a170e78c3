package com.jallevex.apptray.dev.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.view.View;
import android.webkit.WebView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the settings tests do on the phone: open the main window, accept the terms on its page, find rows. */
final class Screens {
    /** The main window on its settings page, with the terms accepted from the first tab's page. */
    static ExpandedActivity mainWindowWithTermsAccepted() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpandedActivity.class)
                .putExtra(ExpandedActivity.ARG_LAND_PAGE, "settings");
        ExpandedActivity window = Robolectric.buildActivity(ExpandedActivity.class, intent).setup().get();
        ViewPager pager = window.findViewById(R.id.pager);
        Phone.runUntil(() -> pager.findViewWithTag(0) != null);
        WebView page = pager.findViewWithTag(0);
        ((AppTapJavascriptAPI) shadowOf(page).getJavascriptInterface("AppTapJavascriptAPI")).reloadAppAfterTOSAccept();
        Phone.runUntil(() -> APIRequester.getAppTapUserID() != null && pager.findViewWithTag(0) != page);
        return window;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Taps the row of a list preference and returns the dialog it opens. */
    static AlertDialog dialog(PreferenceFragmentCompat screen, String key) {
        Dialog before = ShadowDialog.getLatestDialog();
        row(screen, key).performClick();
        Phone.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The shown row of the preference with this key. */
    static View row(PreferenceFragmentCompat screen, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        int position = ((PreferenceGroup.PreferencePositionCallback) screen.getListView().getAdapter()).getPreferenceAdapterPosition(key);
        screen.getListView().scrollToPosition(position);
        Phone.runUntil(() -> screen.getListView().findViewHolderForAdapterPosition(position) != null);
        return screen.getListView().findViewHolderForAdapterPosition(position).itemView;
    }
}
