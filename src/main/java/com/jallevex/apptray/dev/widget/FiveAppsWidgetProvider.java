/*
 * Adapts the base widget provider to the five-app widget by overriding its hooks: the five-app
 * widget type for alarms and job ids, the five-app layout, the five-app enabled preference, at
 * most 5 apps, and FiveAppsWidgetService as the service to start and to enqueue. Setup, resize and
 * reload logic stays in the base class, which calls these hooks, and this class keeps no state.
 */
package com.jallevex.apptray.dev.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;

public class FiveAppsWidgetProvider extends WidgetProvider {
    private static final String TAG = "FiveAppsWidgetProvider";

    @Override
    protected final int getWidgetType() {
        return AlarmScheduler.WidgetType.TYPE_FIVE_APPS_WIDGET;
    }

    @Override
    protected final RemoteViews createRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(),
                R.layout.discovery_app_widget_5apps);
    }

    @Override
    protected final void setWidgetActive(SharedPreferences settings, boolean enable) {
        AppPreferences.set5AppsWidgetEnabled(settings, enable);
    }

    @Override
    protected final boolean isWidgetActive(SharedPreferences settings) {
        return AppPreferences.is5AppsWidgetEnabled(settings);
    }

    @Override
    protected final int getMaxApps() {
        // The base class passes this to the layout calculator when sizing the widget; the service
        // counterpart returns its own, separate maximum.
        return 5;
    }

    @Override
    protected final Intent createServiceIntent(Context context) {
        return new Intent(context, FiveAppsWidgetService.class);
    }

    @Override
    protected final Class getServiceClass() {
        return FiveAppsWidgetService.class;
    }
}
