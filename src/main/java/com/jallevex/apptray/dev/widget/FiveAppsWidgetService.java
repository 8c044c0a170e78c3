/*
 * Supplies WidgetService's hooks for the five-app widget: the five-app layout, reading and setting
 * the five-app enabled preference, the widget type, FiveAppsWidgetProvider as provider class, a
 * grid of 5 columns and a maximum of 12 apps. It holds no state; each hook returns a fixed value
 * or goes straight to AppPreferences.
 */
package com.jallevex.apptray.dev.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;

/**
 * Service side of the five-app widget. Its widget type is the five-app one, the same value the
 * provider uses for alarms.
 */
public class FiveAppsWidgetService extends WidgetService {
    private static final String TAG = "FiveAppsWidgetService";

    @Override
    protected final RemoteViews buildRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(),
                R.layout.discovery_app_widget_5apps);
    }

    @Override
    protected final boolean isWidgetEnabled(SharedPreferences sharedPreferences) {
        return AppPreferences.is5AppsWidgetEnabled(sharedPreferences);
    }

    @Override
    protected final void markWidgetEnabled(SharedPreferences sharedPreferences) {
        // Only ever sets the flag to true; the provider's onDisabled is what clears it.
        AppPreferences.set5AppsWidgetEnabled(sharedPreferences, true);
    }

    @Override
    protected final int getWidgetType() {
        return AlarmScheduler.WidgetType.TYPE_FIVE_APPS_WIDGET;
    }

    @Override
    protected final Class getProviderClass() {
        return FiveAppsWidgetProvider.class;
    }

    @Override
    protected final int getGridColumns() {
        return 5;
    }

    @Override
    protected final int getMaxApps() {
        // Differs from the provider's getMaxApps of 5; each class hands its own value to its own
        // caller.
        return 12;
    }
}
