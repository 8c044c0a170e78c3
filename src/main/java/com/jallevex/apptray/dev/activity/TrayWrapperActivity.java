/*
 * Shows one of two tray views, chosen by the ARG_TRAY_TRIGGER_TYPE extra, which defaults to "apps"
 * when absent. For "full-screen" it builds a TrayFullScreenView, loads a URL, reveals it and
 * finishes at once. For every other type it builds a hidden TrayView and requests recommendations
 * with this activity as the Retrofit callback. success() then fills and reveals the view, while
 * failure() closes it through onTrayMinimized(). Both branches take the auto-dismiss time from the
 * config for the same trigger type.
 */
package com.jallevex.apptray.dev.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.widget.WidgetData;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.view.TrayFullScreenView;
import com.jallevex.apptray.dev.view.TrayView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Trampoline activity that shows either a <code>TrayFullScreenView</code> or a <code>TrayView</code>,
 * depending on the trigger type passed in the intent.
 */
public class TrayWrapperActivity extends AppCompatActivity implements TrayFullScreenView.TrayStateListener, TrayView.TrayListener, Callback {

    /**
     * Only one of these is set, by the branch onCreate takes; the other stays null, which is why
     * onTrayMinimized checks each before cleanup.
     */
    private TrayFullScreenView fullScreenView;
    private TrayView trayView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String triggerType = "apps";
        if (getIntent().hasExtra("ARG_TRAY_TRIGGER_TYPE")) {
            triggerType = getIntent().getStringExtra("ARG_TRAY_TRIGGER_TYPE");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrayWrapperActivity.this);

        if (triggerType.equalsIgnoreCase("full-screen")) { // Full Screen
            Bundle fullScreenParams = new Bundle();
            // The state is passed as the enum's ordinal, so reordering TrayState constants changes
            // what this int means to the view.
            fullScreenParams.putInt("tray_state", TrayFullScreenView.TrayState.TRAY_CLOSED.ordinal());

            fullScreenView = new TrayFullScreenView(TrayWrapperActivity.this, TrayWrapperActivity.this, fullScreenParams);
            fullScreenView.resetState();
            Config conf = MyApplication.from(TrayWrapperActivity.this).configManager.getConfig();
            long autoDismissTime = AppPreferences.getAutoDismissTimeMillis(conf, triggerType);
            fullScreenView.setAutoDismissTime(autoDismissTime);
            String loadUrl = getIntent().getStringExtra("ARG_LOAD_URL");
            // An explicit URL extra wins; without one the stored full-screen URL is used, and that
            // may still be null if none was saved.
            if (loadUrl == null) {
                loadUrl = prefs.getString("PREFERENCE_FULL_SCREEN_TRAY_URL", null);
            }
            fullScreenView.loadTrayUrl(loadUrl, null, null);
            fullScreenView.revealTray();

            finish();
        } else {
            // Each flag is set by exactly one trigger string: "apps-with-detail" allows expanded
            // detail and "apps" (also the default) shows only icons; any other type, such as
            // "apps-detail-on-tap", leaves both false.
            final boolean allowExpandedDetail = triggerType.equalsIgnoreCase("apps-with-detail");
            final boolean showOnlyIcon = triggerType.equalsIgnoreCase("apps");

            APIRequester apiRequester = APIRequester.getInstance(TrayWrapperActivity.this);
            // The request completes asynchronously while the tray is built below; the tray stays
            // hidden until success() reveals it.
            apiRequester.sendRecommendationsRequest(TrayWrapperActivity.this, "tray", TrayWrapperActivity.this);

            Bundle params = new Bundle();
            params.putInt("tray_state", TrayView.TrayState.TRAY_CLOSED.ordinal());

            trayView = new TrayView(this, this, params);
            trayView.recalculateLayout();
            trayView.setLoadWithDetailExpanded(allowExpandedDetail);
            trayView.setOnlyIcon(showOnlyIcon);
            final Config conf = MyApplication.from(TrayWrapperActivity.this).configManager.getConfig();
            final long autoDismissTime = AppPreferences.getAutoDismissTimeMillis(conf, triggerType);
            trayView.setAutoDismissTime(autoDismissTime);
        }

    }

    @Override
    public void onTrayMinimized() {
        try {
            // Fields are nulled after cleanup so a repeated call does not touch the same view
            // twice; an exception from close() or dismiss() is logged and skips finish().
            if (trayView != null) {
                trayView.close();
                trayView = null;
            }
            if (fullScreenView != null) {
                fullScreenView.dismiss();
                fullScreenView = null;
            }
            finish();
        } catch (Exception e) {
            Log.e("TrayWrapperActivity", "Unhandled exception cleaning up after tray minimize", e);
        }
    }

    @Override
    public void onTrayClosed() {

    }

    @Override
    public void onDetailsShown() {

    }

    /**
     * Only a successful response reveals the tray and finishes the activity. failure() closes the
     * hidden tray and finishes.
     */
    @Override
    public void success(Object result, Response response) {
        WidgetData newRecommendations = (WidgetData) result;
        // trayView is null once onTrayMinimized has run, so a late response then does nothing.
        if (trayView != null) {
            trayView.setRecommendations(newRecommendations);
            trayView.revealTray();
            this.finish();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        onTrayMinimized();
    }
}
