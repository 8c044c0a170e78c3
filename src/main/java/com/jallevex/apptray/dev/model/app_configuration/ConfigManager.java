/*
 * Fetches the remote Config over Retrofit, keeps it in memory and in shared preferences, and
 * schedules later fetches with an AlarmManager alarm. ensureConfig, fetchConfigNow and the
 * setupFetchConfigTimer variants choose between an immediate fetch posted to a Handler and an
 * alarm at the time from determineNextFetchTime. sendConfigRequest waits for the Android ad id if
 * needed before makeConfigRequest sends the call. success and failure clear the fetch flags,
 * persist timing state, reschedule, post a ResultEvent and complete any pending fetch intent.
 * Fetch times and the attempt count are mirrored to preferences so a restarted process resumes the
 * schedule.
 */
package com.jallevex.apptray.dev.model.app_configuration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.helpers.NetworkUtils;
import com.jallevex.apptray.dev.helpers.TriggerPreferences;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;
import com.jallevex.apptray.dev.model.ConfigInterface;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.model.user.UserManager;
import com.jallevex.apptray.dev.receiver.ConfigFetchService;
import com.jallevex.apptray.dev.receiver.OnConfigFetchAlarmReceiver;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One instance receives both the ad-id readiness signal and the config response, so the flags
 * below are shared by the request and its callbacks.
 */
public class ConfigManager implements APIRequester.RequesterListener, Callback<Config> {

    /**
     * Fourteen days: beyond this isConfigTooOldOrUnavailable reports stale, and
     * determineNextFetchTime stops using the interval and retries one day later.
     */
    private static final long MAX_CONFIG_AGE = TimeUnit.DAYS.toMillis( 14 );
    private Context appContext = null;
    private Config config = null;

    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd kk:mm:ss z";
    /**
     * The timing fields and the attempt count start at -1, meaning not yet read; ensureDataInit
     * fills them from preferences.
     */
    private long lastSuccessfulFetchTime = -1;
    private long lastFetchAttempt = -1;
    private long nextFetchAttempt = -1;
    private int fetchAttemptNum = -1;
    /**
     * Set when the next fetch runs at once instead of by alarm; setupFetchConfigTimer returns
     * early while it is set, and failure uses it to choose a 30-minute rather than a 2-hour first
     * back-off.
     */
    private boolean immediateFetchRequested = false;
    /**
     * True from makeConfigRequest until success or failure runs; ensureConfig and fetchConfigNow
     * do nothing while it is set.
     */
    private boolean currentlyFetching = false;
    /**
     * Intent that started a service fetch, kept until the fetch ends so notifyLoadConfigIntent can
     * complete it; null for fetches posted by setupFetchConfigTimer.
     */
    private Intent loadConfigIntent = null;

    private static final String LOG_TAG = "CONFIG_FETCH";

    /**
     * FORCE_IF_NEEDED has no branch of its own in setupFetchConfigTimer: it fetches at once only
     * when nothing was scheduled or attempted, and otherwise re-arms the alarm at the stored time.
     */
    enum ConfigForceFetchType {
        NOT_FORCED,
        FORCE_IF_NEEDED,
        FORCE_NOW
    }

    public ConfigManager( Context appContext ) {
        this.appContext = appContext;
    }

    /**
     * No config means fetch now, and a still-future nextFetchAttempt, such as a back-off set by
     * failure, is kept rather than recomputed.
     */
    private long determineNextConfigFetchScheduledTime() {
        long currentTime = System.currentTimeMillis();

        if ( getConfig() == null ) {
            return currentTime;
        }

        // If the next fetch attempt time is set and still in the future, then return that time
        if ( nextFetchAttempt > currentTime ) {
            return nextFetchAttempt;
        }

        // Both intervals are read in minutes from the display settings and converted to
        // milliseconds.
        long updateInterval = TimeUnit.MINUTES.toMillis( config.getToolbar().getDisplaySettings().getConfigurationUpdateIntervalMinutes() );
        long wifiUpdateInterval = TimeUnit.MINUTES.toMillis( config.getToolbar().getDisplaySettings().getWifiConfigurationUpdateIntervalMinutes() );

        return determineNextFetchTime( lastSuccessfulFetchTime, lastFetchAttempt, updateInterval, wifiUpdateInterval );
    }

    /**
     * Takes the shorter positive interval, derives a delay from the time since the last success,
     * may move long-interval schedules into an early-morning window, and keeps the result at least
     * 30 minutes after the last attempt. Example: intervals of 60 and 30 minutes, with both the
     * last success and the last attempt 10 minutes ago, give now plus 20 minutes, which is exactly
     * 30 minutes after that attempt, so nothing is pushed.
     */
    public static long determineNextFetchTime( long lastSuccessfulFetchTime, long lastFetchAttempt, long updateInterval, long wifiUpdateInterval ) {
        long currentTime = System.currentTimeMillis();
        long timeSinceLastFetch = 0;

        // Use the wifi interval when it is shorter
        if ( wifiUpdateInterval > 0 && wifiUpdateInterval < updateInterval ) {
            updateInterval = wifiUpdateInterval;
        }

        long nextUpdateTimeInterval = updateInterval;

        // If we have successfully fetched before, then grab the amount of time that has elapsed since
        // the last successful fetch
        if ( lastSuccessfulFetchTime > 0 ) {
            // Clamped at zero so a stored success time later than now gives no negative age; with
            // no success recorded the age stays 0 and the delay is the full interval.
            timeSinceLastFetch = Math.max( currentTime - lastSuccessfulFetchTime, 0 );
        }

        long scheduleDelta = 0;

        // Don't try to calculate a schedule for days that exceed the maximum age
        if ( timeSinceLastFetch > MAX_CONFIG_AGE ) {
            // Past 14 days the delay is one day whatever the interval is.
            scheduleDelta = TimeUnit.DAYS.toMillis( 1 );
        }
        // If have not fetched for 3 days, set the next schedule time to zero
        else if ( timeSinceLastFetch > TimeUnit.DAYS.toMillis( 3 ) ) {
            scheduleDelta = 0;
        }
        // All other cases, calculate the scheduleDelta based on when the last successful fetch occurred
        else {
            // The part of the interval still remaining; an overdue fetch gives 0, which means now.
            scheduleDelta = Math.max( nextUpdateTimeInterval - timeSinceLastFetch, 0 );
        }

        // Base schedule before the morning window and the 30-minute spacing are applied.
        long returnValue = currentTime + scheduleDelta;

        // If the polling interval is more than 23 hours, move the scheduled time into the 3-7 AM window
        if ( nextUpdateTimeInterval > TimeUnit.HOURS.toMillis( 23 ) ) {
            // Calendar.getInstance uses the device's default time zone, so the window is in local
            // hours.
            Calendar scheduledTime = Calendar.getInstance();

            scheduledTime.setTimeInMillis( returnValue );

            int hoursOfDay = scheduledTime.get( Calendar.HOUR_OF_DAY );

            //  If the preliminary scheduled time is not in the 3-7 AM window, then set
            //  the scheduled time to a random time in the window
            if ( hoursOfDay < 3 || hoursOfDay >= 7 ) {
                // If it is 7 AM or later then push it to the next day
                if ( hoursOfDay >= 7 ) {
                    scheduledTime.add( Calendar.DATE, 1 );
                }

                // Set the time to 3 AM
                scheduledTime.set( Calendar.HOUR_OF_DAY, 3 );

                // Add a randomized number of seconds to the scheduled time
                scheduledTime.add( Calendar.SECOND, (int) ( Math.random() * TimeUnit.HOURS.toSeconds( 4 ) ) );

                // Only the hour was replaced, so the minutes and seconds of the preliminary time
                // carry over before the random offset of up to 14400 seconds; for example, 09:15
                // becomes 03:15 the next day plus 0 to 4 hours.
                returnValue = scheduledTime.getTimeInMillis();
            }
        }

        // If the scheduled time is less than 30 minutes after the last fetch attempt,
        // push it to 30 minutes after that attempt
        long delta = returnValue - lastFetchAttempt;
        // With no attempt recorded (-1) the delta is huge and nothing changes; for example, a time
        // 10 minutes after the last attempt is pushed by 20 minutes.
        if ( delta < TimeUnit.MINUTES.toMillis( 30 ) ) {
            returnValue = returnValue + TimeUnit.MINUTES.toMillis( 30 ) - delta;
        }

        // Final return value
        return returnValue;
    }

    /**
     * Fills only fields still unset in memory, so values already updated by this instance win over
     * stored ones; a zero time is also treated as unset and reread.
     */
    private void ensureDataInit( SharedPreferences prefs ) {
        if ( lastSuccessfulFetchTime <= 0 ) {
            lastSuccessfulFetchTime = AppPreferences.getConfigLastUpdate( prefs );
        }

        if ( lastFetchAttempt <= 0 ) {
            lastFetchAttempt = AppPreferences.getConfigLastFetchAttempt( prefs );
        }

        if ( nextFetchAttempt <= 0 ) {
            nextFetchAttempt = AppPreferences.getConfigNextFetchAttempt( prefs );
        }

        if ( fetchAttemptNum < 0 ) {
            fetchAttemptNum = AppPreferences.getConfigFetchAttemptNum( prefs );
        }
    }

    /**
     * Subscribers to ResultEvent on the default EventBus learn whether a config is available.
     */
    private void notifyConfigLoadedHandlers( boolean success ) {
        EventBus.getDefault().post( new ResultEvent( success ) );
    }

    /**
     * Completes the fetch intent at most once, releasing its wake lock; clearing it stops a later
     * callback from completing it again.
     */
    private void notifyLoadConfigIntent() {
        if ( this.loadConfigIntent != null ) {
            ConfigFetchService.completeConfigFetch( this.loadConfigIntent );
            this.loadConfigIntent = null;
        }
    }

    /**
     * Stores the whole config so getConfig can reload it after a restart.
     */
    private void saveConfig( Config config ) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( appContext );
        AppPreferences.saveOfflineConfig( prefs, config );
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a new
     * alarm replaces the earlier one instead of adding a second. RTC_WAKEUP wakes the device at
     * the given wall-clock time.
     */
    public static void setNextConfigFetchAlarm( Context context, long fetchScheduleTime ) {
        Intent receiverIntent = new Intent( context, OnConfigFetchAlarmReceiver.class );
        PendingIntent alarmIntent = PendingIntent.getBroadcast( context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        alarmManager.set( AlarmManager.RTC_WAKEUP, fetchScheduleTime, alarmIntent );
    }

    /**
     * Branches are tested in order, so NOT_FORCED with a loaded config and an earlier success
     * always reschedules, even while an immediate fetch is pending. nextFetchAttempt is persisted
     * on every path except the early return.
     */
    private void setupFetchConfigTimer( final Context context, ConfigForceFetchType forceType ) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( appContext );

        ensureDataInit( prefs );

        boolean configLoaded = ( getConfig() != null );

        // With a loaded config and a previous successful fetch, schedule the next regular fetch
        if ( forceType == ConfigForceFetchType.NOT_FORCED && configLoaded && lastSuccessfulFetchTime > 0 ) {
            this.nextFetchAttempt = determineNextConfigFetchScheduledTime();
        }
        // An immediate fetch is already pending
        else if ( this.immediateFetchRequested ) {
            return;
        }
        // No fetch has been scheduled or attempted yet, so fetch right away
        else if ( this.nextFetchAttempt <= 0 || this.fetchAttemptNum <= 0 ) {
            // The 100 ms offset only gives a positive time to persist; the request itself is
            // posted below, not alarmed.
            this.immediateFetchRequested = true;
            this.nextFetchAttempt = System.currentTimeMillis() + 100;
        }
        else if ( forceType == ConfigForceFetchType.FORCE_NOW ) {
            this.immediateFetchRequested = true;
            // Zero is persisted as no scheduled time; the request is posted below.
            this.nextFetchAttempt = 0;
        }

        AppPreferences.setConfigNextFetchAttempt( prefs, nextFetchAttempt );

        // Fetch right away on the main thread
        if ( this.immediateFetchRequested ) {
            // new Handler() binds to the calling thread's looper, so the request runs on that
            // thread after this call returns. It passes no intent, so there is nothing to complete
            // when it ends.
            new Handler().post( new Runnable() {
                @Override
                public void run() {
                    sendConfigRequest( context, null );
                }
            } );
        }
        // Otherwise start the timer to load the config
        else {
            // For FORCE_IF_NEEDED with an existing schedule, this re-arms the alarm at the
            // unchanged stored time.
            setNextConfigFetchAlarm( context, nextFetchAttempt );
        }
    }

    /**
     * Ensures listeners get a result. With a config in memory or preferences it reports success;
     * otherwise it starts a fetch whose callbacks report. Exceptions are logged, not thrown.
     */
    public void ensureConfig() {
        try {
            if ( !currentlyFetching ) {
                // If we have already loaded the config good to go
                if ( getConfig() != null ) {
                    // If we are not waiting for the Android ad id, notify the config loaded handlers
                    // immediately. Otherwise the handlers are notified once the ad id is ready
                    if ( !APIRequester.isListeningForAndroidAdId( new APIRequester.RequesterListener() {
                        @Override
                        public void onAndroidAdIdReady() {
                            // Errors from the delayed notification are swallowed so they do not
                            // escape the ad-id callback.
                            try {
                                notifyConfigLoadedHandlers( true );
                            }
                            catch ( Exception ex ) {
                            }
                        }
                    }, appContext ) ) {
                        // Posting delivers the success event after ensureConfig has returned, on
                        // the calling thread's looper.
                        new Handler().post( new Runnable() {
                            @Override
                            public void run() {
                                notifyConfigLoadedHandlers( true );
                            }
                        } );
                    }
                }
                else {
                    // Fetches at once only when nothing is scheduled yet; otherwise the stored
                    // alarm time stands.
                    setupFetchConfigTimerForceIfNeeded( appContext );
                }
            }
        }
        catch ( Exception ex ) {
            Log.e( LOG_TAG, "Failed to process the ensure config request", ex );
        }
    }

    /**
     * Handles a failed request, or a direct call with null from makeConfigRequest when offline.
     * The flags are cleared first so new fetches may start. The finally block posts a failure
     * ResultEvent and completes the pending intent even when no retry is scheduled.
     */
    @Override
    public void failure( RetrofitError error ) {
        Log.e( LOG_TAG, "ConfigManager.failure: config fetch failed", error );
        // Read before the flag is cleared, because the first back-off depends on it.
        boolean wasImmediateFetch = this.immediateFetchRequested;

        this.immediateFetchRequested = false;
        this.currentlyFetching = false;

        try {
            long backOffTime = -1;

            if ( NetworkUtils.isNetworkAvailable( this.appContext ) ) {
                // The back-off grows with the attempt count from makeConfigRequest: 30 minutes or
                // 2 hours, then 4 hours, 8 hours, 12 hours through attempt 16, and 2 days through
                // attempt 23.
                if ( this.fetchAttemptNum == 1 ) {
                    // 30 minute back-off after an immediate fetch
                    if ( wasImmediateFetch ) {
                        backOffTime = TimeUnit.MINUTES.toMillis( 30 );
                    }
                    // 2 hour back-off otherwise
                    else {
                        backOffTime = TimeUnit.HOURS.toMillis( 2 );
                    }
                }
                else if ( this.fetchAttemptNum == 2 ) {
                    // 4 hour back-off
                    backOffTime = TimeUnit.HOURS.toMillis( 4 );
                }
                else if ( this.fetchAttemptNum == 3 ) {
                    // 8 hour back-off time
                    backOffTime = TimeUnit.HOURS.toMillis( 8 );
                }
                else if ( this.fetchAttemptNum > 3 && this.fetchAttemptNum <= 16 ) {
                    // 12 hour back-off time
                    backOffTime = TimeUnit.HOURS.toMillis( 12 );
                }
                else if ( this.fetchAttemptNum > 16 && this.fetchAttemptNum < 24 ) {
                    // 2 day back-off time
                    backOffTime = TimeUnit.DAYS.toMillis( 2 );
                }

                // A count of 0, or of 24 and more, leaves the back-off at -1, so no alarm is set
                // and only the finally block runs.
                if ( backOffTime <= 0 ) {
                    return;
                }

                this.nextFetchAttempt = System.currentTimeMillis() + backOffTime;

                AppPreferences.setConfigNextFetchAttempt( PreferenceManager.getDefaultSharedPreferences( appContext ), this.nextFetchAttempt );

                setNextConfigFetchAlarm( this.appContext, this.nextFetchAttempt );
            }
            else {
                // Mark that a config check was attempted while offline
                NetworkUtils.addFeature( this.appContext, "configManager" );

                // Set the next fetch attempt time to the config update interval, unless the wifi
                // update interval is lower, then use that. With no config yet, the stored intervals
                // (or their defaults) apply.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( appContext );
                // Minutes come from the loaded config, or else from the values that success stored
                // under config_update_interval_mins and config_update_wifi_interval_mins. For
                // example, 240 and 60 give a retry in one hour.
                long backOffTimeStandard = TimeUnit.MINUTES.toMillis( config != null ? config.getToolbar().getDisplaySettings().getConfigurationUpdateIntervalMinutes() : AppPreferences.getConfigUpdateIntervalMins( prefs ) );
                long backOffTimeWifi = TimeUnit.MINUTES.toMillis( config != null ? config.getToolbar().getDisplaySettings().getWifiConfigurationUpdateIntervalMinutes() : AppPreferences.getConfigUpdateWifiIntervalMins( prefs ) );
                long backOffTimeFinal = backOffTimeStandard;

                if ( backOffTimeWifi > 0 && backOffTimeWifi < backOffTimeStandard ) {
                    backOffTimeFinal = backOffTimeWifi;
                }

                this.nextFetchAttempt = System.currentTimeMillis() + backOffTimeFinal;

                AppPreferences.setConfigNextFetchAttempt( PreferenceManager.getDefaultSharedPreferences( appContext ), this.nextFetchAttempt );

                setNextConfigFetchAlarm( this.appContext, this.nextFetchAttempt );
            }
        }
        catch ( Exception ex ) {
            Log.e( LOG_TAG, "Exception handling failed config fetch", ex );
        }
        finally {
            notifyConfigLoadedHandlers( false );

            notifyLoadConfigIntent();
        }
    }

    /**
     * Forces an immediate fetch unless one is already running.
     */
    public void fetchConfigNow() {
        if ( !currentlyFetching ) {
            setupFetchConfigTimerForceNow( this.appContext );
        }
    }

    /**
     * A null result from the stored copy is not cached, so each later call reads the preferences
     * again.
     */
    public Config getConfig() {
        if ( this.config != null ) {
            return this.config;
        }

        this.config = AppPreferences.loadOfflineConfig( PreferenceManager.getDefaultSharedPreferences( appContext ) );

        return this.config;
    }

    /**
     * Reads only the in-memory time, which ensureDataInit or success fills; before either runs it
     * reports true even if preferences hold a recent fetch.
     */
    public boolean isConfigTooOldOrUnavailable() {
        if ( lastSuccessfulFetchTime <= 0 ) {
            return true;
        }

        return ( ( System.currentTimeMillis() - lastSuccessfulFetchTime ) > MAX_CONFIG_AGE );
    }

    /**
     * The attempt time and count are updated and persisted before the request so a restart sees
     * them. The count drives failure's back-off, and success resets it to 0. The result comes back
     * to this instance through success or failure.
     */
    public void makeConfigRequest( Context context ) {
        currentlyFetching = true;
        lastFetchAttempt = System.currentTimeMillis();
        fetchAttemptNum++;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( appContext );

        AppPreferences.setConfigLastFetchAttempt( prefs, lastFetchAttempt );
        AppPreferences.setConfigFetchAttemptNum( prefs, fetchAttemptNum );

        APIRequester.getInstance( context );

        // Before the terms are accepted, a different endpoint and the shorter configPreTOS call
        // are used, which send no user ids, ad id, token or app list.
        boolean isPreTOS = !MyApplication.from( context ).isTosAccepted();

        ConfigInterface service = APIRequester.buildRestAdapter( BuildParams.inst.getAPIEndpointV2( isPreTOS ) ).create( ConfigInterface.class );

        String partnerUID = APIRequester.getAppManagedUserID();
        String apptapUID = APIRequester.getAppTapUserID();
        String adid = APIRequester.getAndroidAdID();
        String firebaseToken = null;

        if ( APIRequester.isFirebaseTokenFetchedAndValid() ) {
            // Otherwise null goes into both the request and the saved token.
            firebaseToken = APIRequester.getFirebaseToken();
        }

        // When this preference is off, the installed-app list is sent as null.
        boolean useApps = AppPreferences.getUseApps( prefs );
        boolean showNotifications = AppPreferences.getShowNotifications( prefs );

        if ( NetworkUtils.isNetworkAvailable( context ) ) {
            // Remove feature to make a config check offline, since we are online
            NetworkUtils.removeFeature( context, "configManager" );

            if ( !isPreTOS ) {
                // Records the token being sent, null included; this happens only on the
                // accepted-terms path.
                AppPreferences.setFirebaseTokenSaved( prefs, firebaseToken );

                service.config(
                    APIRequester.getPublisherID(),
                    APIRequester.getSiteID(),
                    partnerUID,
                    apptapUID,
                    adid,
                    APIRequester.getTimezoneInfo(),
                    APIRequester.getLanguageCode( context ),
                    APIRequester.getCountryCode( context ),
                    AppPreferences.getGooglePlayInstallReferrer( prefs ),
                    "com.apptap.appfinder.tracfone",
                    BuildParams.inst.getIsUsingTutorialsScreens(),
                    showNotifications,
                    firebaseToken,
                    ( useApps ? AppTapJavascriptAPI.getInstalledAppsForRequest( context, true ) : null ),
                    this );
            }
            else {
                service.configPreTOS(
                    APIRequester.getPublisherID(),
                    APIRequester.getSiteID(),
                    "com.apptap.appfinder.tracfone",
                    "1.9.1.9",
                    "release",
                    this );
            }
        }
        else {
            // Offline, failure runs synchronously through its offline branch and schedules a retry
            // after the update interval.
            failure( null );
        }
    }

    // Called once the Android ad id is available
    @Override
    public void onAndroidAdIdReady() {
        // Runs when the ad id that sendConfigRequest waited for arrives; any exception is
        // swallowed.
        try {
            makeConfigRequest( this.appContext );
        }
        catch ( Exception ex ) {
        }
    }

    /**
     * Used for posted immediate fetches (null intent) and for service fetches. The intent is
     * stored before the request so whichever callback ends the fetch can complete it. While the ad
     * id is pending, this instance is passed as the listener and the request waits for
     * onAndroidAdIdReady.
     */
    public void sendConfigRequest( Context context, Intent loadConfigIntent ) {
        this.loadConfigIntent = loadConfigIntent;

        if ( !APIRequester.isListeningForAndroidAdId( this, context ) ) {
            makeConfigRequest( context );
        }
    }

    /**
     * Each of these three entry points maps to one ConfigForceFetchType.
     */
    public void setupFetchConfigTimerForceIfNeeded( Context context ) {
        setupFetchConfigTimer( context, ConfigForceFetchType.FORCE_IF_NEEDED );
    }

    public void setupFetchConfigTimerForceNow( Context context ) {
        setupFetchConfigTimer( context, ConfigForceFetchType.FORCE_NOW );
    }

    public void setupFetchConfigTimerNoForce( Context context ) {
        setupFetchConfigTimer( context, ConfigForceFetchType.NOT_FORCED );
    }

    /**
     * Trims the tutorial menu item when tutorial screens are off, records the success, persists
     * and reschedules. It then copies URLs, category keys, ids and intervals into preferences and
     * refreshes any enabled widgets.
     */
    @Override
    public void success( Config config, Response response ) {
        if ( !BuildParams.inst.getIsUsingTutorialsScreens() ) {
            List<NavMenuItem> menuItems = config.getFullApp().getMenu();

            // Only the first item with native page id tutorial is removed; the break ends the loop
            // right after the removal, before the loop steps over the changed list.
            for ( NavMenuItem menuItem : menuItems ) {
                if ( "tutorial".equals( menuItem.getNativePageID() ) ) {
                    config.getFullApp().getMenu().remove( menuItem );
                    break;
                }
            }
        }

        this.config = config;
        this.lastSuccessfulFetchTime = System.currentTimeMillis();

        // Reset fetch attempts
        this.fetchAttemptNum = 0;
        this.immediateFetchRequested = false;
        this.currentlyFetching = false;

        boolean fetchTimerSetUp = false;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( appContext );

            AppPreferences.setConfigLastUpdate( prefs, lastSuccessfulFetchTime );
            AppPreferences.setConfigFetchAttemptNum( prefs, fetchAttemptNum );

            // Saved before the next fetch is scheduled, so getConfig can find it after a restart.
            saveConfig( config );

            // Schedule the next fetch
            setupFetchConfigTimerNoForce( this.appContext );

            // Marks scheduling as done so the catch block does not repeat it.
            fetchTimerSetUp = true;

            Context context = this.appContext;

            // Both sections must be present, but a null type list yields an empty set.
            List<CategoryType> appTypes = config.getCategories().getApps().getTypes();
            List<CategoryType> gameTypes = config.getCategories().getGames().getTypes();

            // TreeSet keeps the key values sorted and drops duplicates.
            TreeSet<String> appCats = new TreeSet<String>();

            if ( appTypes != null ) {
                for ( CategoryType type : appTypes ) {
                    appCats.add( type.toKeyValue() );
                }
            }

            TreeSet<String> gameCats = new TreeSet<String>();

            if ( gameTypes != null ) {
                for ( CategoryType type : gameTypes ) {
                    gameCats.add( type.toKeyValue() );
                }
            }

            // Commit the edits!
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString( "PREFERENCE_FULL_SCREEN_TRAY_URL", config.getToolbar().getDisplaySettings().getFullScreenURL() );

            editor.putString( "details_url", config.getToolbar().getDisplaySettings().getAppDetailURL() );
            editor.putString( "request_url", config.getToolbar().getDisplaySettings().getAppsRequestURL() );
            editor.putString( "installed_apps_url", config.getToolbar().getDisplaySettings().getInstalledAppsURL() );
            editor.putString( "uninstalled_apps_url", config.getToolbar().getDisplaySettings().getUninstalledAppsURL() );

            editor.putStringSet( "app_cats", appCats );
            editor.putStringSet( "game_cats", gameCats );
            editor.putString( "apptap_user_id", config.getUserID() );

            editor.putString( "apptap_publisher_id", config.getPublisherID() );
            editor.putString( "apptap_site_id", config.getSiteID() );

            // Configuration auto-update interval
            editor.putLong( "config_update_interval_mins", config.getToolbar().getDisplaySettings().getConfigurationUpdateIntervalMinutes() );
            editor.putLong( "config_update_wifi_interval_mins", config.getToolbar().getDisplaySettings().getWifiConfigurationUpdateIntervalMinutes() );

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();

            UserManager.getInstance( context ).getUser().setApptapUserID( config.getUserID() );

            TriggerPreferences.seedTriggerPreferences( prefs, config, context );

            // Refresh the enabled widgets after a config fetch
            if ( AppPreferences.isHomescreenWidgetEnabled( PreferenceManager.getDefaultSharedPreferences( context ) ) ) {
                AlarmScheduler.scheduleWidgetRefresh( context, AlarmScheduler.WidgetType.TYPE_WIDGET );
            }

            if ( AppPreferences.is5AppsWidgetEnabled( PreferenceManager.getDefaultSharedPreferences( context ) ) ) {
                AlarmScheduler.scheduleWidgetRefresh( context, AlarmScheduler.WidgetType.TYPE_FIVE_APPS_WIDGET );
            }

            MyApplication.from( context ).saveUserInBackground();

            // Success is reported only after every step above; if any step throws, this fetch
            // posts no ResultEvent.
            notifyConfigLoadedHandlers( true );
        }
        catch ( Exception ex ) {
            // The config, timestamps and flags set before the try stay in effect.
            Log.e( LOG_TAG, "Exception handling successful config fetch", ex );

            // If the next fetch was not scheduled yet, try to schedule it again
            if ( !fetchTimerSetUp ) {
                // Scheduling is retried only when the exception came before it.
                setupFetchConfigTimerNoForce( this.appContext );
            }
        }
        finally {
            // Runs on every path, so a service-started fetch is always completed.
            notifyLoadConfigIntent();
        }
    }
}
