/*
 * Provides typed static accessors over a caller-supplied SharedPreferences, each tied to one fixed
 * key or to a key built from a prefix plus an id or caller key. Every setter commits with apply,
 * which updates the in-memory values at once and writes to disk in the background. When a key is
 * absent, getters return a fixed default, and several use null, 0 or -1 to mean never stored.
 * Per-trigger settings keep system and user values under separate prefixes, and the readers pick
 * the user value only when it exists. The app config is kept as a Gson JSON string.
 */
package com.jallevex.apptray.dev.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.model.app_configuration.DisplayTriggerType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppPreferences {

    public static final String TAG = "AppPreferences";

    public static final String PREFERENCE_FREQUENCIES = "frequencies";
    public static final String PREFERENCE_NEXT_TOKEN = "PREFERENCE_NEXT_TOKEN";
    public static final String PREFERENCE_FREQUENCIES_LOCK = "PREFERENCE_FREQUENCIES_LOCK";

    /**
     * Five minutes in milliseconds as a decimal string, "300000".
     */
    public static final String FIVE_MINUTES_MILLIS_STRING = String.valueOf(TimeUnit.MINUTES.toMillis(5));

    /**
     * The suffixed name and type accessors append this straight to a caller key with no separator;
     * both fields are public and not final.
     */
    public static String TYPE_KEY_SUFFIX = "type";
    public static String NAME_KEY_SUFFIX = "name";

    private static final String PREFERENCE_HAS_SHOWN_INTRO_MESSAGE = "has_shown_intro_message";
    private static final String PREFERENCE_HAS_ACCEPTED_TERMS_OF_SERVICE = "has_accepted_terms_of_service";
    private static final String PREFERENCE_HAS_SHOWN_TUTORIAL = "tutorial_shown";
    private static final String PREFERENCE_LAST_TRAY_PREP_ATTEMPT = "last_tray_prep_attempt";

    private static final String PREFERENCE_GOOGLE_PLAY_INSTALL_REFERRER = "google_play_install_referrer";
    private static final String PREFERENCE_REC_APPS_SET = "rec_apps_set";
    private static final String PREFERENCE_REC_GAMES_SET = "rec_games_set";
    private static final String PREFERENCE_RECS_TIMESTAMP = "recs_timestamp";
    private static final String PREFERENCE_RECS_INTERVAL_MINS = "recs_interval_mins";

    private static final String PREFERENCE_APPTAP_PUBLISHER_ID = "apptap_publisher_id";
    private static final String PREFERENCE_APPTAP_SITE_ID = "apptap_site_id";

    private static final String PREFERENCE_LOCKSCREEN_DISPLAY_TYPE = "lockscreen_display_type";
    private static final String PREFERENCE_USE_APPS = "use_apps";
    private static final String PREFERENCE_WIDGET_ENABLED = "homescreen_widget_enabled";
    private static final String PREFERENCE_WIDGET_5APPS_ENABLED = "homescreen_widget_5apps_enabled";

    private static final String PREFERENCE_WIDGET_CURRENT_APPS_SUBSET = "wiget_current_apps_subset";

    public static final String PREFERENCE_NETWORK_CONNECTIVITY_CHANGE_LISTENERS = "network_connectivity_change_listeners";

    public static String DEFAULT_APPS_TYPE = "apps";

    /**
     * Checks for the key first, so no edit is applied when it is absent; the lock variant below
     * follows the same pattern with its own key.
     */
    public static void removeFrequencies(SharedPreferences preferences) {
        Set<String> frequencies = preferences.getStringSet(PREFERENCE_FREQUENCIES, null);
        if (frequencies != null) {
            preferences.edit().remove(PREFERENCE_FREQUENCIES).apply();
        }
    }

    public static void addFrequency(SharedPreferences preferences, String frequency) {
        Set<String> frequencies = preferences.getStringSet(PREFERENCE_FREQUENCIES, null);
        if (frequencies == null) {
            frequencies = new HashSet<>();
        } else {
            // Sets returned by getStringSet must not be changed in place, so the stored set is
            // copied before adding. Adding a value already present leaves the set unchanged but
            // still writes it.
            frequencies = new HashSet<>(frequencies);
        }

        frequencies.add(frequency);
        preferences.edit().putStringSet(PREFERENCE_FREQUENCIES, frequencies).apply();
    }

    public static Set<String> getFrequencies(SharedPreferences preferences) {
        // Returns null rather than an empty set when nothing has been added.
        return preferences.getStringSet(PREFERENCE_FREQUENCIES, null);
    }

    public static void removeFrequenciesLock(SharedPreferences preferences) {
        Set<String> frequencies = preferences.getStringSet(PREFERENCE_FREQUENCIES_LOCK, null);
        if (frequencies != null) {
            preferences.edit().remove(PREFERENCE_FREQUENCIES_LOCK).apply();
        }
    }

    public static void addFrequencyLock(SharedPreferences preferences, String frequency) {
        Set<String> frequencies = preferences.getStringSet(PREFERENCE_FREQUENCIES_LOCK, null);
        if (frequencies == null) {
            frequencies = new HashSet<>();
        } else {
            frequencies = new HashSet<>(frequencies);
        }

        frequencies.add(frequency);
        preferences.edit().putStringSet(PREFERENCE_FREQUENCIES_LOCK, frequencies).apply();
    }

    public static Set<String> getFrequenciesLock(SharedPreferences preferences) {
        return preferences.getStringSet(PREFERENCE_FREQUENCIES_LOCK, null);
    }

    public static long getLastTrayPrepAttempt(SharedPreferences preferences) {
        // 0 means never attempted; AlarmScheduler then sees an attempt far in the past and does
        // not postpone the prep alarm.
        return preferences.getLong(PREFERENCE_LAST_TRAY_PREP_ATTEMPT, 0);
    }

    public static void setLastTrayPrepAttempt(SharedPreferences preferences, long time) {
        preferences.edit().putLong(PREFERENCE_LAST_TRAY_PREP_ATTEMPT, time).apply();
    }

    public static long getRecsIntervalMins(SharedPreferences preferences) {
        return preferences.getLong(PREFERENCE_RECS_INTERVAL_MINS, 0L);
    }

    public static long getRecsTimestamp(SharedPreferences preferences) {
        return preferences.getLong(PREFERENCE_RECS_TIMESTAMP, 0L);
    }

    public static void setRecsTimestamp(SharedPreferences preferences, long time) {
        preferences.edit().putLong(PREFERENCE_RECS_TIMESTAMP, time).apply();
    }

    public static Set<String> getRecAppsSet(SharedPreferences preferences) {
        // A fresh empty set is the default, so callers always get a non-null set.
        return preferences.getStringSet(PREFERENCE_REC_APPS_SET, new HashSet<String>());
    }

    public static Set<String> getRecGamesSet(SharedPreferences preferences) {
        return preferences.getStringSet(PREFERENCE_REC_GAMES_SET, new HashSet<String>());
    }

    public static String getGooglePlayInstallReferrer(SharedPreferences preferences) {
        return preferences.getString(PREFERENCE_GOOGLE_PLAY_INSTALL_REFERRER, null);
    }

    public static void setGooglePlayInstallReferrer(SharedPreferences preferences, String referrer) {
        preferences.edit().putString(PREFERENCE_GOOGLE_PLAY_INSTALL_REFERRER, referrer).apply();
    }

    public static String getLockscreenDisplayType(SharedPreferences preferences) {
        return preferences.getString(PREFERENCE_LOCKSCREEN_DISPLAY_TYPE, "apps-detail-on-tap");
    }

    public static boolean getUseApps(SharedPreferences preferences) {
        // Apps are on by default until false is stored.
        return preferences.getBoolean(PREFERENCE_USE_APPS, true);
    }

    public static boolean getShowNotifications(SharedPreferences preferences) {
        // Defaults to true, so notifications count as on until the key is written as false.
        return preferences.getBoolean("show_notifications", true);
    }

    public static boolean hasAcceptedTermsOfService(SharedPreferences preferences) {
        return preferences.getBoolean(PREFERENCE_HAS_ACCEPTED_TERMS_OF_SERVICE, false);
    }

    /**
     * Acceptance can be stored as either value, while the intro and tutorial setters below only
     * ever write true.
     */
    public static void setHasAcceptedTermsOfService(SharedPreferences preferences, boolean value) {
        preferences.edit().putBoolean(PREFERENCE_HAS_ACCEPTED_TERMS_OF_SERVICE, value).apply();
    }

    public static boolean hasShownIntroMessage(SharedPreferences preferences) {
        return preferences.getBoolean(PREFERENCE_HAS_SHOWN_INTRO_MESSAGE, false);
    }

    public static void setIntroMessageShown(SharedPreferences preferences) {
        preferences.edit().putBoolean(PREFERENCE_HAS_SHOWN_INTRO_MESSAGE, true).apply();
    }

    public static boolean isTutorialShown(SharedPreferences preferences) {
        return preferences.getBoolean(PREFERENCE_HAS_SHOWN_TUTORIAL, false);
    }

    public static void setTutorialShown(SharedPreferences preferences) {
        preferences.edit().putBoolean(PREFERENCE_HAS_SHOWN_TUTORIAL, true).apply();
    }

    /**
     * Uses the wifi interval only when it is above 0 and the device is on wifi. With the wifi
     * default of 0, the general interval applies, by default 1 day = 1440 minutes, returned in
     * millis.
     */
    public static long getAutoRefreshIntervalMillis(Context context, SharedPreferences preferences) {
        long refreshIntervalMins;
        // The && short-circuits, so the network is only checked when a positive wifi interval is
        // stored; e.g. a stored 0 skips the check, and 1440 minutes becomes 86,400,000 ms.
        if (getConfigUpdateWifiIntervalMins(preferences) > 0 && NetworkUtils.isOnWifi(context)) {
            refreshIntervalMins = getConfigUpdateWifiIntervalMins(preferences);
        } else {
            refreshIntervalMins = getConfigUpdateIntervalMins(preferences);
        }

        return TimeUnit.MINUTES.toMillis(refreshIntervalMins);
    }

    /**
     * Returns the first display trigger type whose type string equals triggerId, converted from
     * seconds, e.g. 30 s gives 30000 ms, and 0 when none matches. config and its toolbar are
     * dereferenced without checks, so both must be non-null.
     */
    public static long getAutoDismissTimeMillis(Config config, String triggerId) {
        for (DisplayTriggerType triggerType : config.getToolbar().getDisplayTriggerTypes()) {
            if (triggerType.getType().equals(triggerId)) {
                long autoDismissSeconds = triggerType.getAutoDismissTimeSeconds();
                return TimeUnit.SECONDS.toMillis(autoDismissSeconds);
            }
        }

        return 0;
    }

    public static long getConfigUpdateIntervalMins(SharedPreferences preferences) {
        // Default is one day, 1440 minutes.
        return preferences.getLong("config_update_interval_mins", TimeUnit.DAYS.toMinutes(1));
    }

    public static long getConfigUpdateWifiIntervalMins(SharedPreferences preferences) {
        // 0 means no wifi-specific interval, and getAutoRefreshIntervalMillis then uses the
        // general one.
        return preferences.getLong("config_update_wifi_interval_mins", 0);
    }

    /**
     * Writes both ids from BuildParams when either one is missing, so a lone stored id is
     * overwritten too. A complete stored pair is never replaced, even if BuildParams returns other
     * ids later.
     */
    public static void ensureApptapIds(SharedPreferences preferences) {
        String currentPid = preferences.getString(PREFERENCE_APPTAP_PUBLISHER_ID, null);
        String currentSiteId = preferences.getString(PREFERENCE_APPTAP_SITE_ID, null);

        if (currentPid == null || currentSiteId == null) {
            // Both ids go into one editor and one apply, so they become visible together.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_APPTAP_PUBLISHER_ID, BuildParams.inst.getAPIPublisherID());
            editor.putString(PREFERENCE_APPTAP_SITE_ID, BuildParams.inst.getAPISiteID());
            editor.apply();
        }
    }

    public static void setTriggerSetByUser(SharedPreferences preferences, String triggerId) {
        // Only ever stores "yes", which isTriggerSetByUser compares against, ignoring case.
        preferences.edit().putString("TRIGGER:SET_BY_USER:" + triggerId, "yes").apply();
    }

    public static boolean isTriggerSetByUser(SharedPreferences preferences, String triggerId) {
        // Calling equalsIgnoreCase on the literal means a missing key, read as null, gives false
        // instead of throwing.
        return "yes".equalsIgnoreCase(preferences.getString("TRIGGER:SET_BY_USER:" + triggerId, null));
    }

    public static void setTriggerEnabledSystem(SharedPreferences preferences, String triggerId, boolean enabled) {
        // Writing the system value leaves any user value untouched, since the two use different
        // keys.
        preferences.edit().putBoolean("TRIGGER:ENABLED:SYSTEM:" + triggerId, enabled).apply();
    }

    public static boolean isTriggerEnabledSystem(SharedPreferences preferences, String triggerId) {
        // A trigger counts as disabled until a system value is written.
        return preferences.getBoolean("TRIGGER:ENABLED:SYSTEM:" + triggerId, false);
    }

    public static void setTriggerEnabledUser(SharedPreferences preferences, String triggerId, boolean enabled) {
        preferences.edit().putBoolean("TRIGGER:ENABLED:USER:" + triggerId, enabled).apply();
    }

    /**
     * Builds the same key that setTriggerEnabledUser writes, so contains() checks against it
     * match.
     */
    public static String userTriggerEnabledKey(String triggerId) {
        return "TRIGGER:ENABLED:USER:" + triggerId;
    }

    public static boolean isTriggerEnabledKey(String key) {
        // Recognises keys with either enabled prefix, e.g. "TRIGGER:ENABLED:USER:" plus any id is
        // true, and null is false.
        return key != null && (key.startsWith("TRIGGER:ENABLED:SYSTEM:") || key.startsWith("TRIGGER:ENABLED:USER:"));
    }

    public static boolean isTriggerEnabledUser(SharedPreferences preferences, String triggerId) {
        boolean isSetByUser = isTriggerSetByUser(preferences, triggerId);
        // The user value is used only when the trigger is marked as set by the user and a user
        // value exists. For example, a marked trigger with no user key falls back to the system
        // value, and with neither key present the result is false.
        String key = (isSetByUser && preferences.contains(userTriggerEnabledKey(triggerId))) ? "TRIGGER:ENABLED:USER:" : "TRIGGER:ENABLED:SYSTEM:";
        key += triggerId;

        return preferences.getBoolean(key, false);
    }

    public static void setTriggerLastShown(SharedPreferences preferences, String triggerId, long millis) {
        preferences.edit().putLong("TRIGGER:LAST_SHOWN:" + triggerId, millis).apply();
    }

    public static Long getTriggerLastShown(SharedPreferences preferences, String triggerId) {
        // Boxed from the stored primitive; 0 when the trigger was never shown, never null.
        return preferences.getLong("TRIGGER:LAST_SHOWN:" + triggerId, 0L);
    }

    public static void setTriggerTimeSystem(SharedPreferences preferences, String time, String triggerId) {
        // System and user times use separate prefixes, so setting one never overwrites the other.
        preferences.edit().putString("TRIGGER:TIME:SYSTEM:" + triggerId, time).apply();
    }

    public static void setTriggerTimeUser(SharedPreferences preferences, String time, String triggerId) {
        preferences.edit().putString("TRIGGER:TIME:USER:" + triggerId, time).apply();
    }

    public static String getTriggerTimeForKey(SharedPreferences preferences, String triggerId) {
        // Unlike the enabled flag, a stored user time wins without checking the set-by-user mark;
        // null when neither time is stored.
        String key = (preferences.contains("TRIGGER:TIME:USER:" + triggerId) ? "TRIGGER:TIME:USER:" : "TRIGGER:TIME:SYSTEM:") + triggerId;
        return preferences.getString(key, null);
    }

    public static void setSuffixedName(SharedPreferences preferences, String name, String key) {
        // The key is the caller key plus "name" with no separator, e.g. "slot1" becomes
        // "slot1name".
        preferences.edit().putString(key + NAME_KEY_SUFFIX, name).apply();
    }

    public static String getSuffixedName(SharedPreferences preferences, String key) {
        return preferences.getString(key + NAME_KEY_SUFFIX, "");
    }

    public static void setSuffixedType(SharedPreferences preferences, String type, String key) {
        preferences.edit().putString(key + TYPE_KEY_SUFFIX, type).apply();
    }

    public static String getSuffixedType(SharedPreferences preferences, String key) {
        // Falls back to DEFAULT_APPS_TYPE, "apps", when no type was stored for this key.
        return preferences.getString(key + TYPE_KEY_SUFFIX, DEFAULT_APPS_TYPE);
    }

    public static void setConfigFetchAttemptNum(SharedPreferences preferences, int fetchAttemptNum) {
        preferences.edit().putInt("config_fetch_attempt_num", fetchAttemptNum).apply();
    }

    public static void setConfigLastFetchAttempt(SharedPreferences preferences, long lastFetchAttempt) {
        preferences.edit().putLong("config_last_fetch_attempt", lastFetchAttempt).apply();
    }

    public static void setConfigNextFetchAttempt(SharedPreferences preferences, long nextFetchAttempt) {
        preferences.edit().putLong("config_next_fetch_attempt", nextFetchAttempt).apply();
    }

    public static void setConfigLastUpdate(SharedPreferences preferences, long lastUpdate) {
        preferences.edit().putLong("config_last_update", lastUpdate).apply();
    }

    public static int getConfigFetchAttemptNum(SharedPreferences preferences) {
        // The attempt count starts at 0, while the timestamp getters below return -1 to mean never
        // recorded.
        return preferences.getInt("config_fetch_attempt_num", 0);
    }

    public static long getConfigLastFetchAttempt(SharedPreferences preferences) {
        return preferences.getLong("config_last_fetch_attempt", -1L);
    }

    public static long getConfigNextFetchAttempt(SharedPreferences preferences) {
        return preferences.getLong("config_next_fetch_attempt", -1L);
    }

    public static long getConfigLastUpdate(SharedPreferences preferences) {
        return preferences.getLong("config_last_update", -1L);
    }

    public static void setFirebaseTokenSaved(SharedPreferences preferences, String token) {
        preferences.edit().putString("firebase_token_saved", token).apply();
    }

    public static String getFirebaseTokenSaved(SharedPreferences preferences) {
        return preferences.getString("firebase_token_saved", null);
    }

    public static void saveOfflineConfig(SharedPreferences preferences, Config config) {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = preferences.edit();
        // A serialization failure is logged and swallowed before apply runs, so nothing is written
        // and any previously saved JSON stays.
        try {
            editor.putString("OFFLINE_CONFIG", gson.toJson(config));
            editor.apply();
        } catch (Exception e) {
            Log.e("CONFIG_FETCH", "Failed to save the app config to the shared preferences.", e);
        }
    }

    /**
     * Returns the saved app config, or null if none is stored or it cannot be parsed.
     *
     * @return Saved app config or NULL.
     */
    public static Config loadOfflineConfig(SharedPreferences prefs) {
        Gson gson = new Gson();
        String json = prefs.getString("OFFLINE_CONFIG", null);
        if (json != null) {
            try {
                return gson.fromJson(json, Config.class);
            } catch (Exception e) {
                Log.e("CONFIG_FETCH", "Failed to load the app config from the shared preferences.", e);
            }
        }

        return null;
    }

    /**
     * Tri-state: null removes the key so the getter reports unset again, while true and false are
     * stored as given.
     */
    public static void setTimeTriggerOptStatus(SharedPreferences preferences, Boolean status) {
        if (status == null) {
            preferences.edit().remove("time_trigger_opt_status").apply();
        } else {
            preferences.edit().putBoolean("time_trigger_opt_status", status).apply();
        }
    }

    public static Boolean getTimeTriggerOptStatus(SharedPreferences preferences) {
        // Presence is checked first because getBoolean cannot tell a stored false from the
        // default; an absent key gives null.
        if (!preferences.contains("time_trigger_opt_status")) {
            return null;
        }

        return preferences.getBoolean("time_trigger_opt_status", false);
    }

    public static void setTimeStampMillis(SharedPreferences preferences, long timestampMillis) {
        preferences.edit().putLong("time_stamp_millis", timestampMillis).apply();
    }

    public static long getTimeStampMillis(SharedPreferences preferences) {
        // 0 when never written.
        return preferences.getLong("time_stamp_millis", 0);
    }

    public static String getNextToken(SharedPreferences preferences) {
        return preferences.getString(PREFERENCE_NEXT_TOKEN, null);
    }

    /**
     * The widget's request parameter is the next token the last successful request stored.
     */
    public static String getWidgetRequestParam(SharedPreferences preferences) {
        return getNextToken(preferences);
    }

    public static void setNextToken(SharedPreferences preferences, String token) {
        // Android treats putString with null as removing the key, so passing null makes
        // getNextToken return null again.
        preferences.edit().putString(PREFERENCE_NEXT_TOKEN, token).apply();
    }

    public static boolean isHomescreenWidgetEnabled(SharedPreferences preferences) {
        // Both widget flags default to false, so AlarmScheduler only schedules an hourly check
        // until a widget is enabled.
        return preferences.getBoolean(PREFERENCE_WIDGET_ENABLED, false);
    }

    public static void setHomescreenWidgetEnabled(SharedPreferences preferences, boolean enabled) {
        preferences.edit().putBoolean(PREFERENCE_WIDGET_ENABLED, enabled).apply();
    }

    public static boolean is5AppsWidgetEnabled(SharedPreferences preferences) {
        return preferences.getBoolean(PREFERENCE_WIDGET_5APPS_ENABLED, false);
    }

    public static void set5AppsWidgetEnabled(SharedPreferences preferences, boolean enabled) {
        preferences.edit().putBoolean(PREFERENCE_WIDGET_5APPS_ENABLED, enabled).apply();
    }

    public static long getHomescreenWidgetLastFetchAttempt(SharedPreferences preferences) {
        // 0 when no fetch has been attempted; AlarmScheduler adds its refresh interval to this
        // value to get the next refresh time.
        return preferences.getLong("homescreen_widget_last_fetch_attempt", 0L);
    }

    public static void setHomescreenWidgetLastFetchAttempt(SharedPreferences preferences, long lastFetchAttempt) {
        // Attempt and success times use separate keys, and only the attempt time feeds
        // AlarmScheduler's schedule.
        preferences.edit().putLong("homescreen_widget_last_fetch_attempt", lastFetchAttempt).apply();
    }

    public static void setHomescreenWidgetLastFetchSuccess(SharedPreferences preferences, long lastFetchSuccess) {
        preferences.edit().putLong("homescreen_widget_last_fetch_success", lastFetchSuccess).apply();
    }

    public static int getHomescreenWidgetFailureCount(SharedPreferences preferences) {
        return preferences.getInt("homescreen_widget_failure_count", 0);
    }

    /**
     * Each increment lengthens AlarmScheduler's backoff: counts 1 to 6 add 15 minutes each, 7 to
     * 14 give 8 hours, 15 to 29 give one day, and at 30 it stops scheduling.
     */
    public static void incrementHomescreenWidgetFailureCount(SharedPreferences preferences) {
        int currentFailureCount = getHomescreenWidgetFailureCount(preferences);
        preferences.edit().putInt("homescreen_widget_failure_count", currentFailureCount + 1).apply();
    }

    public static void resetWidgetFailureCount(SharedPreferences preferences) {
        // Writing 0 returns AlarmScheduler to the plain interval-based schedule.
        preferences.edit().putInt("homescreen_widget_failure_count", 0).apply();
    }

    public static long getWidgetNextScheduledRefresh(SharedPreferences preferences) {
        // 0 when nothing has been stored; AlarmScheduler.setWidgetRefreshAlarm writes this before
        // setting each widget alarm.
        return preferences.getLong("homescreen_widget_next_scheduled_refresh", 0);
    }

    public static void setHomescreenWidgetNextScheduledRefresh(SharedPreferences preferences, long millis) {
        preferences.edit().putLong("homescreen_widget_next_scheduled_refresh", millis).apply();
    }

    public static String getWidgetCurrentAppsSubset(SharedPreferences preferences) {
        return preferences.getString(PREFERENCE_WIDGET_CURRENT_APPS_SUBSET, null);
    }

    public static void setWidgetCurrentAppsSubset(SharedPreferences preferences, String subsetId) {
        // A null id removes the key, so the getter returns null again.
        preferences.edit().putString(PREFERENCE_WIDGET_CURRENT_APPS_SUBSET, subsetId).apply();
    }

    public static Set<String> getNetworkConnectivityChangeListeners(SharedPreferences preferences) {
        // Null when no listeners have been saved; the returned set must not be changed in place.
        Set<String> set = preferences.getStringSet(PREFERENCE_NETWORK_CONNECTIVITY_CHANGE_LISTENERS, null);

        return set;
    }

    public static void setNetworkConnectivityChangeListeners(SharedPreferences preferences, Set<String> set) {
        // Copies the given set so later changes by the caller do not reach the stored value; null
        // is passed through, and putStringSet with null removes the key.
        Set<String> saveSet = null;
        if (set != null) {
            saveSet = new HashSet<>(set);
        }

        preferences.edit().putStringSet(PREFERENCE_NETWORK_CONNECTIVITY_CHANGE_LISTENERS, saveSet).apply();
    }
}
