package com.jallevex.apptray.dev.helpers;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.model.build.BuildParams;

/**
 * Decides the home screen widget layout from its size options (dp). In portrait a widget is
 * MIN_WIDTH wide and MAX_HEIGHT tall. Heights below are taken from discovery_app_widget*.xml.
 */
public class WidgetLayoutCalculator {
    private static final String TAG = "WidgetLayoutCalculator";

    private static final int TITLE_BAR_DP = 48;      // buttons of widget_title_bar(_small)
    private static final int ICON_DP = 40;           // r?c?img
    private static final int FULL_ROW_DP = 64;       // icon + 12sp name + widget_vertical_spacing
    private static final int SMALL_ROW_DP = 54;      // icon + 10sp name, no padding
    private static final int FULL_PADDING_DP = 24;   // widget_vertical_spacing + 2 x app_main_panel_padding
    private static final int SMALL_PADDING_DP = 1;   // inner top padding in the reduced mode
    private static final int BANNER_DP = 130;        // 80dp image + title, category and stars line
    private static final int CALLOUT_DP = 28;        // view_more_apps: text line + 2 x 4dp padding
    private static final int TITLE_TEXT_MIN_WIDTH_DP = 250; // providers' minWidth

    /**
     * Layout for the widget's current height option.
     *
     * @param maxApps apps in one row; every row holds them at any size, so the rules don't use it.
     */
    public static WidgetLayoutConfig getWidgetLayoutConfig(Context context, int appWidgetId, int maxApps) {
        int maxHeight = getOption(context, appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        return getWidgetLayoutConfigForHeight(context, appWidgetId, maxApps, maxHeight);
    }

    /**
     * Layout for a widget maxHeight dp tall (0 or less: not known).
     */
    public static WidgetLayoutConfig getWidgetLayoutConfigForHeight(Context context, int appWidgetId, int maxApps, int maxHeight) {
        // Unknown height: the build's default number of home screen cells, 70 x n - 30 dp.
        int height = maxHeight > 0 ? maxHeight : 70 * BuildParams.inst.getDefaultHomeScreenWidgetRows() - 30;
        // Reduced mode when two full rows and their paddings don't fit under the title bar.
        boolean reducedRows = height < TITLE_BAR_DP + FULL_PADDING_DP + 2 * FULL_ROW_DP;
        int free = height - TITLE_BAR_DP - (reducedRows ? SMALL_PADDING_DP : FULL_PADDING_DP);
        int rowHeight = reducedRows ? SMALL_ROW_DP : FULL_ROW_DP;
        // As many rows as fit, at most the layout's two.
        int rowCount = Math.max(0, Math.min(2, free / rowHeight));
        free -= rowCount * rowHeight;
        // The banner comes only above both rows and only when its height is left.
        boolean showBanner = rowCount == 2 && free >= BANNER_DP;
        if (showBanner) {
            free -= BANNER_DP;
        }
        // The callout replaces missing rows, else it shows when its height is left.
        boolean showViewMoreCallout = rowCount == 0 || free >= CALLOUT_DP;
        // Narrower than the providers' minWidth: no room for the title text beside the buttons.
        int width = getOption(context, appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        boolean compact = width > 0 && width < TITLE_TEXT_MIN_WIDTH_DP;

        WidgetLayoutConfig config = new WidgetLayoutConfig(rowCount, showBanner, showViewMoreCallout, reducedRows, compact);
        Log.d(TAG, "Widget " + appWidgetId + " " + width + "x" + height + "dp: " + config);
        return config;
    }

    /**
     * Icon size in pixels: one column of the widget's width (the screen's when unknown), at most
     * the 40dp icon view.
     */
    public static int getIconSize(Context context, int appWidgetId, int columns) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthDp = getOption(context, appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        float widthPx = widthDp > 0 ? widthDp * metrics.density : metrics.widthPixels;
        float rowPx = widthPx - 2 * context.getResources().getDimension(R.dimen.app_row_horizontal_padding);
        return (int) Math.min(rowPx / columns, ICON_DP * metrics.density);
    }

    private static int getOption(Context context, int appWidgetId, String key) {
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
        return options != null ? options.getInt(key, -1) : -1;
    }
}
