package com.jallevex.apptray.dev.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.apptap.appfinder.tracfone.R;
import com.squareup.picasso.Picasso;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.activity.SplashActivity;
import com.jallevex.apptray.dev.activity.TrayFlag;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.helpers.ImpressionLogger;
import com.jallevex.apptray.dev.helpers.NetworkUtils;
import com.jallevex.apptray.dev.helpers.WidgetLayoutCalculator;
import com.jallevex.apptray.dev.helpers.WidgetLayoutConfig;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.widget.WidgetData;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.model.user.UserManager;
import com.jallevex.apptray.dev.model.widget.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loads app recommendations and renders them into the home screen widgets.
 */
public class WidgetService extends JobIntentService implements Callback {
    /**
     * Class grouping together all the modifiable/manipulatable values
     * for a single widget.
     */
    static final class WidgetState {
        public final int appWidgetId;
        public final RemoteViews views;
        public final WidgetLayoutConfig layoutConfig;

        public WidgetState(int appWidgetId, RemoteViews views, WidgetLayoutConfig layoutConfig) {
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.layoutConfig = layoutConfig;
        }
    }

    private static final String TAG = "WidgetService";

    private static Context appContext;
    private volatile List<App> gridApps = new ArrayList<>();
    private App bannerApp;
    private String imprUrl;
    private boolean loadInProgress = false;
    private String reloadReason;
    private UserManager userManager;

    private int[] starIds = {R.id.first_star, R.id.second_star, R.id.third_star, R.id.fourth_star, R.id.fifth_star};

    /**
     * Runs on the JobIntentService worker thread, not the main thread.
     */
    @Override
    public final void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork: " + intent);
        loadWidget(intent);
    }

    private synchronized App loadGridItem(final WidgetState state, final int position, int titleViewId, final int imageViewId, int clickViewId, int row, int col) {

        Log.d(TAG,"loadGridItem: position = " + position + ", row = " + row + ", col = " + col);

        // Defensive, make sure we don't go outside the current apps list etc.
        if (position >= gridApps.size()) {
            Log.d(TAG,"loadGridItem, position outside grid apps list range: position = " + position
                    + ", gridAppList size = " + gridApps.size());
            // Null tells loadGridApps to leave this cell out of the loaded list, and the cell
            // keeps its layout defaults.
            return null;
        }

        final App app = gridApps.get(position);
        // The row counts the banner row, so a grid app below a banner gets row 1.
        app.setDisplayIndexX(col);
        app.setDisplayIndexY(row);

        state.views.setTextViewText(titleViewId, app.getShortTitle());

        final int iconSize = WidgetLayoutCalculator.getIconSize(appContext, state.appWidgetId, getGridColumns());
        // The link carries an {iconSize} placeholder. The width computed above is written into it
        // and reused for resize, so the requested and scaled sizes match.
        final String imageLink = app.getImageLink().replace("{iconSize}", String.valueOf(iconSize));
        // onHandleWork runs on a worker thread, and Picasso's into() must be called on the main
        // thread. Picasso then sends the bitmap to the widget ids given, so the icon can arrive
        // after pushWidgetUpdate has already sent the text.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                Picasso.with(appContext)
                        .load(imageLink)
                        .resize(iconSize, iconSize)
                        .centerCrop()
                        .error(R.drawable.loading_square)
                        .into(state.views, imageViewId, new int[] { state.appWidgetId });
            }
        });

        // Set up an tap handler for the application icon itself to open the app details
        Intent clickIntent = new Intent(appContext, AppDetailActivity.class);
        // Intent.filterEquals ignores extras. This category, together with the request code below,
        // gives each grid cell of each widget its own PendingIntent. Otherwise FLAG_UPDATE_CURRENT
        // would hand every cell the extras of the last app bound.
        clickIntent.addCategory("GRID_ITEM_" + state.appWidgetId + "_" + String.valueOf(position));
        clickIntent.putExtra("APPLICATION_SELECTED", app.getId());
        clickIntent.putExtra("APPLICATION_SELECTED_URL", app.getTrackingLink());
        clickIntent.putExtra("PROMOTION_PLACEMENT", "homescreen_widget");

        //Make each tapping pending intent unique, adding 1 to make sure position 0 != the UID
        int reqCode = android.os.Process.myUid() + position + 1;
        // Codes run upward from myUid()+1 (position 0 → uid+1, position 7 → uid+8), so they never
        // meet the banner codes uid-1 and uid-2.
        PendingIntent itemClickPendingIntent = PendingIntent.getActivity(appContext, reqCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        state.views.setOnClickPendingIntent(clickViewId, itemClickPendingIntent);

        return app;
    }

    /**
     * Each star is full, half or empty by threshold. A rating of 3.7 gives three full stars, a
     * half fourth (3.7 ≥ 3.5) and an empty fifth. A rating of 0 or below leaves all empty, and 5
     * or more fills all.
     */
    private void setRatingStars(float starCount, RemoteViews views) {
        for (int i = 0; i < starIds.length; i++) {
            int starId = starIds[i];

            int starImageId;

            if (starCount >= (1f + i)) {
                starImageId = R.drawable.ic_star_black_24dp;
            } else if (starCount >= (0.5f + i)) {
                starImageId = R.drawable.ic_star_half_black_24dp;
            } else {
                starImageId = R.drawable.ic_star_border_black_24dp;
            }

            views.setImageViewResource(starId, starImageId);
        }
    }

    private void setupClickHandlers(Context context, int appWidgetId, RemoteViews views) {

        // Common intent where the user wishes to launch the full app:
        //     1) When they tap on the "View More Apps" callout
        //     2) When they tap on the open button of the widget
        Intent expandApp = new Intent(context, SplashActivity.class);
        expandApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String toUri = expandApp.toUri(Intent.URI_INTENT_SCHEME);
        expandApp.setData(Uri.parse(toUri));
        expandApp.putExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", true);

        // When the user taps on the "View More Apps" Callout
        expandApp.putExtra("EXTRA_LAUNCH_SOURCE", "VIEW_MORE_APPS_CALLOUT");
        PendingIntent pendingExpandAppClickIntent = PendingIntent.getActivity(context, 0, expandApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.view_more_apps, pendingExpandAppClickIntent);

        // When the user taps on a Refresh button on the widget (big or small one)
        Intent refreshIntent = new Intent(context, getProviderClass());
        refreshIntent.setAction("ACTION_RELOAD_WIDGET");
        // Matches the "refresh_button" reason that loadWidget treats as a refresh press.
        refreshIntent.addCategory("refresh_button");
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The URI carries the widget id, so each widget gets its own refresh PendingIntent.
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshPendingIntent);
        views.setOnClickPendingIntent(R.id.btn_refresh_small, refreshPendingIntent);

        // When the user taps on the Open button on the widget (the big or small one)
        expandApp = new Intent(context, SplashActivity.class);
        expandApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        toUri = expandApp.toUri(Intent.URI_INTENT_SCHEME);
        expandApp.setData(Uri.parse(toUri));
        expandApp.putExtra("EXTRA_IS_LAUNCHED_FROM_WIDGET", true);
        expandApp.putExtra("EXTRA_LAUNCH_SOURCE", "EXPAND_BUTTON");
        // Request code 1 keeps this PendingIntent apart from the callout's, whose intent is equal.
        PendingIntent pendingExpandArrowClickIntent = PendingIntent.getActivity(context, 1, expandApp, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.launch_app, pendingExpandArrowClickIntent);
        views.setOnClickPendingIntent(R.id.launch_app_small, pendingExpandArrowClickIntent);
    }

    /**
     * Adjusts title bars, paddings and app name text sizes depending on whether the
     * widget is shown in reduced app row mode.
     *
     * @param layoutConfig
     * @param context
     * @param views
     */

    private void setupWidgetForRows(WidgetLayoutConfig layoutConfig, Context context, RemoteViews views) {

        //Figure out if we are in the mode where we reduce the size of the app drawers
        Log.d(TAG, "setupWidgetForRows() Is setting widget in reduced app row mode = " + layoutConfig.reducedRows
                + ", smal title bar = " + layoutConfig.compact);

        final float scale = context.getResources().getDisplayMetrics().density;
        boolean reducedRows = layoutConfig.reducedRows;

        boolean showSmallTitle = reducedRows && layoutConfig.compact;

        // Hide the normal title bar if the small title bar is being shown.
        views.setViewVisibility(R.id.widget_title_bar, (showSmallTitle) ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_title_bar_small, (showSmallTitle) ? View.VISIBLE : View.GONE);

        //Set the padding
        views.setViewPadding(R.id.app_content_panel, 0, (reducedRows ? 0 : (int) context.getResources().getDimension(R.dimen.widget_vertical_spacing)), 0, 0);

        // Set the padding for the inner content panel
        int innerBotPadding = (reducedRows)? 0 : (int) context.getResources().getDimension(R.dimen.app_main_panel_padding);
        // Here 1.0f * scale is 1 dp in pixels; the resource alternative is already in pixels from
        // getDimension.
        int innerTopPadding = (int) (reducedRows ? 1.0f * scale : context.getResources().getDimension(R.dimen.app_main_panel_padding));
        views.setViewPadding(R.id.app_inner_content_panel, 0, innerTopPadding, 0, innerBotPadding);

        //Set the padding
        int rowBottomPadding = (reducedRows) ? 0 : (int) context.getResources().getDimension(R.dimen.widget_vertical_spacing);

        int horizontalPadding = (int) context.getResources().getDimension(R.dimen.app_row_horizontal_padding);

        views.setViewPadding(R.id.top_row, horizontalPadding, 0, horizontalPadding, rowBottomPadding);
        views.setViewPadding(R.id.bottom_row, horizontalPadding, 0, horizontalPadding, rowBottomPadding);

        // Set the text sizes, hardcoding to make the text smaller
        float textSize = reducedRows?  10f * scale  : context.getResources().getDimension(R.dimen.app_name_text_size);

        views.setTextViewTextSize(R.id.r1c1txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        views.setTextViewTextSize(R.id.r1c2txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        views.setTextViewTextSize(R.id.r1c3txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        views.setTextViewTextSize(R.id.r1c4txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        // The fifth column's text is set only for grids wider than 4; the default hook returns 4,
        // so it is skipped.
        if (getGridColumns() > 4) {
            views.setTextViewTextSize(R.id.r1c5txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        views.setTextViewTextSize(R.id.r2c1txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        views.setTextViewTextSize(R.id.r2c2txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        views.setTextViewTextSize(R.id.r2c3txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        views.setTextViewTextSize(R.id.r2c4txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        if (getGridColumns() > 4) {
            views.setTextViewTextSize(R.id.r2c5txt, TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    private static void hideInitializationView(WidgetState state) {
        state.views.setViewVisibility(R.id.widget_initialization, View.GONE);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        loadWidget(intent);
        stopSelf(startId);
        // The intent is handled above; the base class would queue it again for onHandleWork.
        return START_NOT_STICKY;
    }

    private synchronized void trackImpressions(List<App> loadedApps) {
        if (MyApplication.from(appContext).isTosAccepted() && NetworkUtils.isNetworkAvailable(appContext)) {
            ImpressionLogger.logImpressions(loadedApps, true,
                    imprUrl, "homescreen_widget");
        }
    }

    private synchronized void applyAppsList(List<App> appList, WidgetLayoutConfig layoutConfig) {

        // Null or empty input returns before clearing, so the previous grid apps and banner app
        // stay in place and can still be rendered.
        if (appList == null || appList.isEmpty()) {
            return;
        }

        Log.d(TAG,"Set Apps List Size = " + appList.size());

        // gridApps and bannerApp are shared by all widgets. This must run with a widget's own
        // layout config right before that widget is rendered.
        gridApps.clear();

        if (layoutConfig.showBanner) {
            // With a banner, up to columns*2+1 apps are taken: the first is the banner and the
            // rest fill two rows. With 4 columns and 12 apps, the banner is app 0 and the grid
            // gets apps 1–8. With only one app the grid stays empty.
            List<App> appsSubset = appList.subList(0, Math.min(getGridColumns() * 2 + 1, appList.size()));

            bannerApp = appsSubset.get(0);
            if (appsSubset.size() > 1) {
                gridApps.addAll(appsSubset.subList(1, appsSubset.size()));
            }
        } else {
            bannerApp = null;
            // Without a banner the grid takes up to columns*2 apps, 8 for 4 columns.
            gridApps.addAll(appList.subList(0, Math.min(getGridColumns() * 2, appList.size())));
        }
    }

    private boolean updateWidgetWithNetworkCheck(WidgetState state, boolean isRefreshButtonPressed) {

        // Only attempt to request the results from the server if we have a configuration.
        Config configuration = MyApplication.from(getApplicationContext()).configManager.getConfig();
        if (configuration != null) {

            // Check if we currently have an active network connection
            if (NetworkUtils.isNetworkAvailable(appContext)) {

                // The empty view is shown while the request runs; success() or failure() replaces
                // it later.
                setEmptyViewVisible(state, true);

                // Hide the loading initialization view
                hideInitializationView(state);

                // Render the current state of the widget while the request is running.
                pushWidgetUpdate(state);

                // No longer wait for the network to become available
                NetworkUtils.removeFeature(getApplicationContext(), "widgetService");

                // Update the widget with new content
                requestRecommendations(isRefreshButtonPressed);

                // Schedule the next widget refresh in the background
                AlarmScheduler.scheduleWidgetRefresh(getApplicationContext(), getWidgetType());
            } else {

                Log.d(TAG, "[" + System.identityHashCode(this) + "] Active network is NOT available, waiting until the network is available again.");
                // Registers this service as waiting for the network; it is removed again once a
                // request can be made.
                NetworkUtils.addFeature(getApplicationContext(), "widgetService");

                setEmptyViewVisible(state, false);

                // Hide the loading initialization view
                hideInitializationView(state);

                // Show the no network message only when there is nothing to display
                setNoNetworkVisible(state, gridApps == null || gridApps.size() <= 0);

                // Show stale data rather than no data at all.
                if (gridApps != null && !gridApps.isEmpty()) {
                    renderWidget(state, false);
                }

                pushWidgetUpdate(state);
            }

            // Since the configuration file is present, we were able to do stuff, so return true here
            return true;
        } else {
            // Without configuration nothing is requested or pushed here, and the caller falls back
            // to local rendering.
            return false;
        }
    }

    /**
     * Gets the Display Metrics related to the device screen.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }


    private void loadWidget(Intent intent) {
        if(null == intent ) return;

        // Intents without a widget id are ignored; -1 is what comes back when the extra is
        // missing.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (widgetId == -1) {
            return;
        }

        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this, "onEvent");
        }

        // Initialize the context for the whole class
        appContext = getApplicationContext();

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // When the widget-enabled preference is not yet set, it is set here; on later loads this
        // does nothing.
        if (!isWidgetEnabled(pref)) {
            markWidgetEnabled(pref);
        }

        reloadReason = intent.getStringExtra("reload_reason");
        Log.d(TAG, "WidgetService.onStart(): Load Widget Reason = " + reloadReason);

        // The same string is the category put on the refresh button intent in setupClickHandlers.
        final boolean isRefreshButtonPressed = "refresh_button".equals(reloadReason);

        userManager = UserManager.getInstance(getApplicationContext());

        WidgetLayoutConfig layoutConfig = WidgetLayoutCalculator.getWidgetLayoutConfig(getApplicationContext(), widgetId, getGridColumns());

        RemoteViews views = buildRemoteViews(getApplicationContext());
        WidgetState state = new WidgetState(widgetId, views, layoutConfig);

        // This is the value success() persists, so impressions logged before a new response use
        // the previous URL.
        imprUrl = pref.getString("PREFERENCE_IMPR_URL", null);

        // request a single location update - to provide a better recommendations list
        userManager.requestSingleLocationUpdate();

        // current and only user
        User currentUser = userManager.getUser();
        // A null or empty stored list leaves the grid apps from earlier loads unchanged.
        applyAppsList(currentUser.getAppsList(), state.layoutConfig);

        hideInitializationView(state); // Hide the loading initialization view

        // Do not go to the server if we have not run into the next update window yet for showing
        // the next subset of apps to the user.
        long nextScheduledRefresh = AppPreferences.getWidgetNextScheduledRefresh(pref);
        long curTime = System.currentTimeMillis();

        boolean widgetUpdateNotNeeded = false;
        // Only a load with no reload reason may skip the server, and only while the scheduled time
        // lies ahead and there are apps to show. Any explicit reason goes on.
        if (reloadReason == null && curTime < nextScheduledRefresh && gridApps != null && gridApps.size() > 0) {
            // We can safely short circuit this method call, since we do not need to make another
            // server call at this point in time.
            widgetUpdateNotNeeded = true;
        } else {
            Log.d(TAG, "Widget Reload Potentially Needed: Load reason = " + reloadReason
                    + ", nextScheduledRefresh = " + ((nextScheduledRefresh > 0) ?
                    TrayServiceLockScreen.dateFormat.format(new Date(nextScheduledRefresh)) : "Not Scheduled")
                    + ", gridAppList = " + ((gridApps != null) ? gridApps.size() : "null"));

            // The scheduled refresh time has passed, so flag the widget for reloading.
            if (reloadReason == null && curTime > nextScheduledRefresh) {
                // A stored time of 0 or less is always in the past, so an unscheduled widget
                // loaded with no reason is flagged as well.
                currentUser.setReloadWidget(true);
            }
        }

        boolean widgetUpdated = false;
        // Marking the widget updated keeps the network step below from running for this load.
        if (!NetworkUtils.isNetworkAvailable(appContext) && (gridApps == null || gridApps.size() <= 0)) {
            // No network and nothing to show: display the no network message.
            setEmptyViewVisible(state, false);
            setNoNetworkVisible(state, true);
            pushWidgetUpdate(state);

            widgetUpdated = true;
        }

        // Render the existing data unless the widget needs to be reloaded
        Log.d(TAG, "WidgetService.onStart() User's reload widget = " + currentUser.isReloadWidget());
        // While the reload flag is set, cached apps are not rendered here. The widget keeps what
        // it showed until success() delivers fresh data.
        if (currentUser.isReloadWidget() || gridApps == null || gridApps.size() <= 0) {
            // do nothing here since we have been waiting for reloading to actually happen..
        } else {
            renderWidget(state, false);
            pushWidgetUpdate(state);
            widgetUpdated = true;
        }

        // Force the reload for 4x1 widgets when user presses refresh button
        // Reload only if we have 8 apps. If we had srinkage, only the first
        // 4 apps would get replaced.
        if (isRefreshButtonPressed && layoutConfig.rowCount == 1 && gridApps != null && gridApps.size() >= 8) {
            // Only a widget on the first subset is flipped here. renderWidget with fromOnSuccess
            // true turns "first" into the second subset (positions 4–7). The 8 is two rows of the
            // default four columns.
            if ("first_apps_subset".equals(AppPreferences.getWidgetCurrentAppsSubset(pref))) {
                // reset the reload flag
                currentUser.setReloadWidget(false);
                userManager.saveUser(currentUser);

                // force the pull of the second subset of apps
                renderWidget(state, true);
                pushWidgetUpdate(state);
                widgetUpdated = true;
            }
        }

        Log.d(TAG, "Load reason = " + reloadReason
                + ", widgetUpdated = " + widgetUpdated
                + ", widgetUpdateNotNeeded = " + widgetUpdateNotNeeded);

        /////////////////////////////////////////////////////////////////////////////////////////
        // Execute the required network related actions for this widget
        if (!"widget_resize".equals(reloadReason)) {

            // Only attempt to update the widget if a short circuiting condition was not met above
            // and the widget was not resized.
            if (!widgetUpdateNotNeeded) {

                // If the board was not updated by one of the cases above, go out and update the widget view.
                if (!widgetUpdated) {
                    // Returns false only when there is no configuration; the block below then
                    // renders whatever is cached.
                    widgetUpdated = updateWidgetWithNetworkCheck(state, isRefreshButtonPressed);
                }
            }
        }

        // Reached when none of the cases above pushed an update, e.g. a resize or a missing
        // configuration.
        if (!widgetUpdated) {
            if (gridApps != null && !gridApps.isEmpty()) {
                // Bind data to the widget views since content is already loaded.
                renderWidget(state, false);
            } else {
                hideInitializationView(state); // Hide the loading initialization view
                setEmptyViewVisible(state, NetworkUtils.isNetworkAvailable(appContext));
                setNoNetworkVisible(state, !NetworkUtils.isNetworkAvailable(appContext));
            }

            pushWidgetUpdate(state);
        }

        Log.d(TAG, "on onStart with widget layout config " + layoutConfig);
    }

    private void pushWidgetUpdate(WidgetState state) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Package and layout id are only used for the log line below.
        String currentViewDetails = (state.views != null ? state.views.getPackage() + ":" + state.views.getLayoutId() : "");

        Log.d(TAG, "Requesting update of the widget from the App Widget Manager. id = " + state.appWidgetId + ", remote views = " + currentViewDetails);
        appWidgetManager.updateAppWidget(state.appWidgetId, state.views);
    }

    private static void setNoNetworkVisible(WidgetState state, boolean visible) {
        state.views.setViewVisibility(R.id.no_network_connection, visible ? View.VISIBLE : View.GONE);
    }

    private void requestRecommendations(boolean isRefreshButtonPressed) {
        // The attempt time is recorded before the call, so it is set even if no callback follows.
        AppPreferences.setHomescreenWidgetLastFetchAttempt(PreferenceManager.getDefaultSharedPreferences(appContext), System.currentTimeMillis());
        // This service is the Retrofit callback. success() and failure() update every widget of
        // the provider, not only the one that asked.
        APIRequester.callWidgetAppRecommendationsRequest(appContext, "homescreen_widget",
                isRefreshButtonPressed, getMaxApps(), this);
    }

    @Override
    public void failure(RetrofitError error) {
        AppPreferences.incrementHomescreenWidgetFailureCount(PreferenceManager.getDefaultSharedPreferences(appContext));

        String errorMessage = (error != null) ? error.getMessage() : null;

        if (errorMessage == null) {
            errorMessage = "App recommendations call failed with no exception or message given.  Likely due to no network availability.";
        }

        Log.e(TAG, errorMessage);

        // Each widget gets a fresh RemoteViews from the layout, with the stored apps drawn on it
        // again, so the widget keeps its apps and click handlers.
        int[] allWidgetIds = AppWidgetManager.getInstance(appContext).getAppWidgetIds(new ComponentName(appContext, getProviderClass()));
        for (int appWidgetId : allWidgetIds) {
            WidgetLayoutConfig layoutConfig = WidgetLayoutCalculator.getWidgetLayoutConfig(getApplicationContext(), appWidgetId, getGridColumns());
            RemoteViews views = buildRemoteViews(getApplicationContext());
            WidgetState state = new WidgetState(appWidgetId, views, layoutConfig);

            setEmptyViewVisible(state, false);
            hideInitializationView(state); // Hide the loading initialization view
            setNoNetworkVisible(state, false);
            showStoredApps(state);
            pushWidgetUpdate(state);
        }
        stopSelf();
    }

    @Override
    public void success(Object recommendations, Response response) {
        boolean noAppsReceived = false;

        final WidgetData recoms = (WidgetData) recommendations;
        // A response with no apps is treated like a failure: the failure count rises and the
        // widgets show the stored apps again.
        if (recoms != null && recoms.getApps() != null && !recoms.getApps().isEmpty()) {
            AppPreferences.resetWidgetFailureCount(PreferenceManager.getDefaultSharedPreferences(appContext));
            AppPreferences.setHomescreenWidgetLastFetchSuccess(PreferenceManager.getDefaultSharedPreferences(appContext), System.currentTimeMillis());
            imprUrl = recoms.getImprURL();
            // Persisted so the next loadWidget reads it when it starts.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("PREFERENCE_IMPR_URL", recoms.getImprURL()).apply();
            Log.d(TAG, "request success after token " + AppPreferences.getNextToken(PreferenceManager.getDefaultSharedPreferences(appContext)));

            // Update the last known list of apps the next token
            // and set that there is no longer the need to reload the Widget in the UI
            AppPreferences.setNextToken(PreferenceManager.getDefaultSharedPreferences(appContext), recoms.getNextToken());

            User currentUser = userManager.getUser(); // current and only user
            currentUser.setAppsList(recoms.getApps());
            currentUser.setMessages(recoms.getMessages());
            // Clearing the flag lets loadWidget render the saved list instead of waiting for a
            // reload.
            currentUser.setReloadWidget(false);
            userManager.saveUser(currentUser);
        } else {
            AppPreferences.incrementHomescreenWidgetFailureCount(PreferenceManager.getDefaultSharedPreferences(appContext));
            Log.e(TAG, "The server failed to return any app recommendations.");
            noAppsReceived = true;
        }

        int[] allWidgetIds = AppWidgetManager.getInstance(appContext).getAppWidgetIds(new ComponentName(appContext, getProviderClass()));
        boolean renderError = noAppsReceived;
        for (int appWidgetId : allWidgetIds) {
            WidgetLayoutConfig layoutConfig = WidgetLayoutCalculator.getWidgetLayoutConfig(getApplicationContext(), appWidgetId, getGridColumns());
            RemoteViews views = buildRemoteViews(getApplicationContext());
            WidgetState state = new WidgetState(appWidgetId, views, layoutConfig);

            if (renderError) {
                // Hide the empty view, the loading initialization view and the no network message,
                // and draw the stored apps again with their click handlers
                setEmptyViewVisible(state, false);
                hideInitializationView(state);
                setNoNetworkVisible(state, false);
                showStoredApps(state);
            } else {
                // Hide the loading initialization view and display the newly rendered content
                hideInitializationView(state);
                setNoNetworkVisible(state, false);

                Log.d(TAG, "Request success Application Recommended List size: " + recoms.getApps().size());
                // The banner/grid split depends on each widget's showBanner, so the shared list is
                // rebuilt per widget before renderWidget reads it.
                applyAppsList(recoms.getApps(), state.layoutConfig);
                renderWidget(state, true);
            }
            pushWidgetUpdate(state);
        }
        stopSelf();
    }

    /** Draws the stored apps again; without any, the widget still gets its click handlers. */
    private void showStoredApps(WidgetState state) {
        applyAppsList(userManager.getUser().getAppsList(), state.layoutConfig);
        if (gridApps != null && !gridApps.isEmpty()) {
            renderWidget(state, false);
        } else {
            setupClickHandlers(appContext, state.appWidgetId, state.views);
        }
    }

    private static void setEmptyViewVisible(WidgetState state, boolean visible) {
        state.views.setViewVisibility(R.id.empty_view, visible ? View.VISIBLE : View.GONE);
        // The callout text is refreshed each time the empty view changes.
        WidgetProvider.setCallOutMessage(appContext, state.views);
    }

    private void renderWidget(final WidgetState state, boolean fromOnSuccess) {
        Log.d(TAG, "update banner, widget layout config " + state.layoutConfig);
        RemoteViews views = state != null ? state.views : null;

        views.setViewVisibility(R.id.empty_view, View.GONE);

        final List<App> loadedApps = loadGridApps(state, fromOnSuccess);

        Log.d(TAG, "Loaded Grid: loaded apps size = " + loadedApps.size());

        // The content panel is hidden only when the callout is shown with no banner and no rows.
        final boolean showContentPanel = !(state.layoutConfig.showViewMoreCallout && !state.layoutConfig.showBanner && state.layoutConfig.rowCount <= 0);
        views.setViewVisibility(R.id.app_content_panel, showContentPanel ? View.VISIBLE : View.GONE);

        //////////////////////////////////////////////////////////////////////////////////////////////////////
        // Enable/Disable the rows as needed based on a common code
        boolean top = (state.layoutConfig.rowCount > 0);
        boolean bot = (state.layoutConfig.rowCount > 1);
        Log.d(TAG, "Setting the top row " + (top ? "visible" : "invisible"));
        Log.d(TAG, "Setting the bottom row " + (bot ? "visible" : "invisible"));

        views.setViewVisibility(R.id.top_row, (top ? View.VISIBLE : View.GONE));
        views.setViewVisibility(R.id.bottom_row, (bot ? View.VISIBLE : View.GONE));

        // bind banner only when we are supposed to display it
        if (state.layoutConfig.showBanner) {
            // The banner goes first so it is tracked together with the grid apps. It needs
            // bannerApp set by applyAppsList, which does so whenever it gets a non-empty list.
            loadedApps.add(0, bannerApp); // add banner app to the loaded apps list

            // Make the banner container visible
            views.setViewVisibility(R.id.banner_container, View.VISIBLE);

            views.setTextViewText(R.id.banner_app_title, bannerApp.getShortTitle());
            views.setTextViewText(R.id.banner_app_category, bannerApp.getCategory() + " (" + bannerApp.getPrice() + ')');

            // Banner loading by Picasso code
            views.setImageViewBitmap(R.id.banner_image, null);
            if (bannerApp.getBannerLink() != null) {
                final int bannerSize = getBannerSize();
                // The {bannerSize} placeholder receives the same width that the resize below uses.
                final String bannerLink = bannerApp.getBannerLink().replace("{bannerSize}", String.valueOf(bannerSize));

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        Picasso.with(appContext)
                                .load(bannerLink)
                                .resize(bannerSize, (int) (bannerSize * 0.4879432624113475))
                                .centerCrop()
                                .into(state.views, R.id.banner_image, new int[]{state.appWidgetId});
                    }
                });
            }

            // Set values for the star binding
            setRatingStars(bannerApp.getRating() / 100f, views);

            // Tap handlers for the banner and its install button open the app details
            Intent clickAppButtonIntent = new Intent(appContext, AppDetailActivity.class);
            clickAppButtonIntent.addCategory("BANNER_ITEM");
            clickAppButtonIntent.putExtra("APPLICATION_SELECTED", bannerApp.getId());
            clickAppButtonIntent.putExtra("APPLICATION_SELECTED_URL", bannerApp.getTrackingLink());
            clickAppButtonIntent.putExtra("PROMOTION_PLACEMENT", "homescreen_widget");

            // The banner uses myUid()-1 and its install button myUid()-2, below every grid code.
            // The two PendingIntents stay distinct even though they wrap the same Intent.
            int reqCode = android.os.Process.myUid() - 1;
            PendingIntent tapBanner = PendingIntent.getActivity(appContext, reqCode, clickAppButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.banner_container, tapBanner);
            PendingIntent tapInstallButton = PendingIntent.getActivity(appContext, android.os.Process.myUid() - 2, clickAppButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.install_button, tapInstallButton);

            Log.d(TAG, "banner pending intent " + bannerApp.getId());
        } else {
            // Hide the banner container if the user has no banner on the screen
            views.setViewVisibility(R.id.banner_container, View.GONE);
        }

        // in any case setup the call-out view according to the user messages
        Log.d(TAG, "Setting the view more callout to " + (state.layoutConfig.showViewMoreCallout ? "Visible" : "invisible"));
        views.setViewVisibility(R.id.view_more_apps, (state.layoutConfig.showViewMoreCallout ? View.VISIBLE : View.GONE));
        WidgetProvider.setCallOutMessage(appContext, views);

        setupWidgetForRows(state.layoutConfig, appContext, views);
        setupClickHandlers(appContext, state.appWidgetId, views);

        // Impressions are sent only when the terms are accepted and the network is up.
        trackImpressions(loadedApps);
    }

    /**
     * Has a side effect of updating the visibile icons and click targets for the loadGridApps
     * @return A list of the loaded grid apps.
     */
    private List<App> loadGridApps(WidgetState state, boolean fromOnSuccess) {
        int bannerRows = 0;

        if (state.layoutConfig.showBanner) {
            // The banner takes display row 0, so grid rows start at 1 below it; without a banner
            // they start at 0.
            bannerApp.setDisplayIndexX(0);
            bannerApp.setDisplayIndexY(0);
            bannerRows = 1;
        }

        // When we have a one row widget, we need to know which sub-set of apps we are showing
        // to the user right now.
        int gridAppsOffset = 0;
        if (state.layoutConfig.rowCount == 1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Any stored value other than "first_apps_subset", including none at all, counts as
            // showing the second subset.
            boolean showingFirstSubSection = "first_apps_subset".equals(AppPreferences.getWidgetCurrentAppsSubset(preferences));

            // After fresh results switch to the other subset, otherwise keep the current one.
            boolean showUsersSecondSetOfApps = !fromOnSuccess ? !showingFirstSubSection : showingFirstSubSection;

            // Automatic and terms of service refreshes always show the first subset
            if (!"auto_refresh".equals(reloadReason) && !"accept_tos_refresh".equals(reloadReason)
                    && showUsersSecondSetOfApps) {
                // With 4 columns the single row then starts at position 4, showing apps 4–7
                // instead of 0–3.
                gridAppsOffset = getGridColumns();

                // Remember the subset being shown
                AppPreferences.setWidgetCurrentAppsSubset(PreferenceManager.getDefaultSharedPreferences(appContext), "second_apps_subset");
            } else {
                // Remember the subset being shown
                AppPreferences.setWidgetCurrentAppsSubset(PreferenceManager.getDefaultSharedPreferences(appContext), "first_apps_subset");
            }
        }

        LinkedList<App> loadedApps = new LinkedList<>();

        App app;
        // Positions continue across rows: with offset 0 and 4 columns, row 2 uses positions 4–7.
        // Cells past the end of gridApps get nothing bound.
        int position = gridAppsOffset;
        int row = bannerRows;

        // ROW 1 CELL 1
        // Load the name, image and tap action for grid item 1
        app = loadGridItem(state, position++, R.id.r1c1txt, R.id.r1c1img, R.id.r1c1, row, 0);
        if (app != null) loadedApps.add(app);

        // ROW 1 CELL 2
        // Load the name, image and tap action for grid item 2
        app = loadGridItem(state, position++, R.id.r1c2txt, R.id.r1c2img, R.id.r1c2, row, 1);
        if (app != null) loadedApps.add(app);

        // ROW 1 CELL 3
        // Load the name, image and tap action for grid item 3
        app = loadGridItem(state, position++, R.id.r1c3txt, R.id.r1c3img, R.id.r1c3, row, 2);
        if (app != null) loadedApps.add(app);

        // ROW 1 CELL 4
        // Load the name, image and tap action for grid item 4
        app = loadGridItem(state, position++, R.id.r1c4txt, R.id.r1c4img, R.id.r1c4, row, 3);
        if (app != null) loadedApps.add(app);

        if (getGridColumns() > 4) {
            // ROW 1 CELL 5
            // Load the name, image and tap action for grid item 5
            app = loadGridItem(state, position++, R.id.r1c5txt, R.id.r1c5img, R.id.r1c5, row, 4);
            if (app != null) loadedApps.add(app);
        }

        // Load the second row only when the widget shows more than one row
        if (state.layoutConfig.rowCount > 1) {
            row = bannerRows + 1;

            // ROW 2 CELL 1
            // Load the name, image and tap action for grid item 1
            app = loadGridItem(state, position++, R.id.r2c1txt, R.id.r2c1img, R.id.r2c1, row, 0);
            if (app != null) loadedApps.add(app);

            // ROW 2 CELL 2
            // Load the name, image and tap action for grid item 2
            app = loadGridItem(state, position++, R.id.r2c2txt, R.id.r2c2img, R.id.r2c2, row, 1);
            if (app != null) loadedApps.add(app);

            // ROW 2 CELL 3
            // Load the name, image and tap action for grid item 3
            app = loadGridItem(state, position++, R.id.r2c3txt, R.id.r2c3img, R.id.r2c3, row, 2);
            if (app != null) loadedApps.add(app);

            // ROW 2 CELL 4
            // Load the name, image and tap action for grid item 4
            app = loadGridItem(state, position++, R.id.r2c4txt, R.id.r2c4img, R.id.r2c4, row, 3);
            if (app != null) loadedApps.add(app);
            if (getGridColumns() > 4) {
                // ROW 2 CELL 5
                // Load the name, image and tap action for grid item 5
                app = loadGridItem(state, position, R.id.r2c5txt, R.id.r2c5img, R.id.r2c5, row, 4);

                if (app != null) loadedApps.add(app);
            }
        }

        return loadedApps;
    }

    private int getBannerSize() {
        DisplayMetrics metrics = getDisplayMetrics(getApplicationContext());
        int size = (int) (metrics.widthPixels * 0.9);
        // This is 90% of the screen width, clamped to 200..1200 px. For example, 1080 px gives
        // 972, 1440 px gives 1200, and 180 px gives 200.
        return Math.max(200, Math.min(size, 1200));
    }

    public void onEvent(TrayFlag flag) {
        try {
            // Any exception, including a missing configuration, ends the handling with no widget
            // update.
            Config config = MyApplication.from(getApplicationContext()).configManager.getConfig();
            boolean acceptTosAppClickToAppStore = config.getToolbar().getDisplaySettings().getTosAcceptAppClickToAppStore();
            int[] allWidgetIds = AppWidgetManager.getInstance(appContext).getAppWidgetIds(new ComponentName(appContext, getProviderClass()));
            // When the flag is set and app clicks should not go to the app store, links are
            // rewritten locally and every widget is re-rendered. Otherwise each widget gets a
            // reload broadcast with the accept_tos_refresh category.
            if (flag.value && !acceptTosAppClickToAppStore) {
                String userId = APIRequester.getInstance(this.getApplicationContext()).getAppTapUserID();
                List<App> updatedLinks = userManager.getUser().getAppsList();
                for (App app : updatedLinks) {
                    // Replaces every "uid=" value with the current user id, so "?uid=ab-1&x=2"
                    // becomes "?uid=<id>&x=2". Links without "uid=" are unchanged.
                    app.setTrackingLink(StringUtils.replacePattern(app.getTrackingLink(), "uid=[\\w-]*", "uid=" + userId));
                }


                for (int appWidgetId : allWidgetIds) {
                    WidgetLayoutConfig layoutConfig = WidgetLayoutCalculator.getWidgetLayoutConfig(getApplicationContext(), appWidgetId, getGridColumns());
                    RemoteViews views = buildRemoteViews(getApplicationContext());
                    WidgetState state = new WidgetState(appWidgetId, views, layoutConfig);
                    applyAppsList(updatedLinks, layoutConfig);
                    hideInitializationView(state);
                    renderWidget(state, true);
                    pushWidgetUpdate(state);
                }
            } else {
                for (int appWidgetId : allWidgetIds) {
                    Intent intent = new Intent(getApplicationContext(), getProviderClass());
                    intent.setAction("ACTION_RELOAD_WIDGET");
                    intent.addCategory("accept_tos_refresh");
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    getApplicationContext().sendBroadcast(intent);
                }
            }

        } catch (Exception e) {
            // Failures while handling the event are ignored
        }
    }

    /**
     * Every call starts from the layout defaults; nothing carries over from an earlier
     * RemoteViews.
     */
    protected RemoteViews buildRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.discovery_app_widget);
    }

    protected boolean isWidgetEnabled(SharedPreferences pref) {
        return AppPreferences.isHomescreenWidgetEnabled(pref);
    }

    protected void markWidgetEnabled(SharedPreferences pref) {
        AppPreferences.setHomescreenWidgetEnabled(pref, true);
    }

    protected int getWidgetType() {
        return AlarmScheduler.WidgetType.TYPE_WIDGET;
    }

    protected Class getProviderClass() {
        return WidgetProvider.class;
    }

    /**
     * Overridable hooks let a subclass reuse this service for another widget. The column count
     * drives how many apps fill the grid (4 gives 8, or 9 with a banner) and whether fifth-column
     * cells are used.
     */
    protected int getGridColumns() {
        return 4;
    }

    /**
     * This is the number of apps asked from the server; with 4 columns, 10 covers a banner plus
     * two rows (9).
     */
    protected int getMaxApps() {
        return 10;
    }
}
