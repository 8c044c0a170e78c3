/*
 * Runs an Android service that prepares and later reveals a lock-screen tray: either a compact
 * app-recommendation TrayView or a full-screen web TrayFullScreenView, chosen by a time trigger, a
 * pending push flag or a push payload. onStartCommand drives the flow with two steps: a
 * "prepare_tray" start builds the view and posts a notification, and a later "tray_triggered"
 * start reveals what was prepared. The prepared trigger lives in the instance fields triggerId,
 * triggerType, pushIntent and pushPayload, while both views are static and are cleared on dismiss,
 * close, destroy or a 60-minute timeout. Recommendations for the tray come through appsCallback,
 * and a one-permit semaphore guards that fetch so only one runs at a time.
 */
package com.jallevex.apptray.dev;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.events.MessageEvent;
import com.jallevex.apptray.dev.events.ReloadEvent;
import com.jallevex.apptray.dev.events.SubPageEvent;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.widget.WidgetData;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.receiver.CustomPushReceiver;
import com.jallevex.apptray.dev.receiver.OnTrayReadyNotificationReceiver;
import com.jallevex.apptray.dev.view.TrayFullScreenView;
import com.jallevex.apptray.dev.view.TrayView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrayServiceLockScreen extends Service implements APIRequester.RequesterListener, TrayFullScreenView.TrayStateListener, TrayView.TrayListener {

    private static final String logTag = TrayServiceLockScreen.class.getSimpleName();

    /**
     * A time trigger counts as within its window from 10 minutes before its scheduled moment.
     */
    private static final long triggerWindowMillis = TimeUnit.MINUTES.toMillis(10);
    /**
     * It stays within its window until 30 minutes after the scheduled moment.
     */
    private static final long recentWindowMillis = TimeUnit.MINUTES.toMillis(30);
    /**
     * 40 minutes, the full span of the window. A trigger stamped at the window's earliest point
     * (10 minutes before) stays "recent" until 30 minutes after, which is exactly the window's
     * end.
     */
    private static final long shownCooldownMillis = triggerWindowMillis + recentWindowMillis;
    /**
     * Minimum gap between the last reveal timestamp and a new search for a time trigger; it only
     * gates that search, not pending push triggers.
     */
    private static final long minTriggerGapMillis = TimeUnit.SECONDS.toMillis(10);
    /**
     * A prepared but unrevealed trigger is dismissed after 60 minutes.
     */
    private static final long trayTimeoutMillis = TimeUnit.MINUTES.toMillis(60);

    /**
     * Static, so the view outlives a single service instance; null means no tray view is built or
     * it was closed.
     */
    private static TrayView trayView;
    private static TrayFullScreenView fullScreenView;
    /**
     * Pattern yields millisecond precision plus an RFC 822 zone offset such as +0000.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Lazily loaded per-install offset in milliseconds that shifts every time trigger on this
     * device by the same amount; null until first read.
     */
    private static Integer timeTriggerOffset;

    /**
     * Assigned in onCreate, so every method that reads preferences depends on onCreate having run
     * first.
     */
    private SharedPreferences prefs;
    private Handler handler = new Handler();
    /**
     * A non-null triggerId means a trigger is prepared; prepareTrigger refuses to prepare another
     * until revealTrigger or dismissTrigger clears it.
     */
    private String triggerId = null;
    private String triggerType = null;
    private Intent pushIntent = null;
    private Map<String, String> pushPayload = null;
    /**
     * Id of the last posted tray notification, used by cancelNotification; it is not reset after
     * cancelling.
     */
    private Integer notificationId = null;
    /**
     * Last recommendations delivered to appsCallback, reused while the refresh interval has not
     * passed.
     */
    WidgetData recommendations;

    /**
     * Reads the stored offset once and caches it, using -1 as the "never set" marker. When unset,
     * it draws a value in [0, 600000) ms and persists it so the offset stays stable across
     * restarts. For example, Math.random() = 0.25 gives 150000 ms, so a 08:00 trigger is scheduled
     * at 08:02:30.
     */
    public synchronized static int getTimeTriggerOffset(Context context) {
        if(timeTriggerOffset == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            timeTriggerOffset = prefs.getInt("time_trigger_offset_millis", -1);
            if(timeTriggerOffset == -1) {
                timeTriggerOffset = (int)(TimeUnit.MINUTES.toMillis(10) * Math.random());
                prefs.edit().putInt("time_trigger_offset_millis", timeTriggerOffset).apply();
                Log.d(logTag, "Setting time trigger offset to " + timeTriggerOffset + "ms. ("+ TimeUnit.MILLISECONDS.toSeconds(timeTriggerOffset)+"s)");
            }
        }
        return timeTriggerOffset;
    }

    /**
     * One daily time trigger parsed from preferences, with hour 0–23 and minute 0–59, shifted by
     * offsetMillis. lastShownMillis holds the time it was last prepared.
     */
    public static final class Trigger {
        public long lastShownMillis;
        int hour;
        int minute;
        public String triggerId;
        public boolean enabled;
        int offsetMillis = 0;

        /**
         * Builds today's date at hour:minute:00.000 and then adds the offset. Calendar.add rolls
         * over midnight, so 23:58 plus a 5-minute offset lands on 00:03 of the next day.
         */
        private Calendar getScheduledCalendar() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MILLISECOND, offsetMillis);
            return cal;
        }

        /**
         * If today's occurrence is still ahead, steps back one day, so the result is always at or
         * before now.
         */
        private long getPreviousTimeMillis() {
            Calendar cal = getScheduledCalendar();
            if(cal.after(Calendar.getInstance())) cal.add(Calendar.DAY_OF_MONTH, -1);
            return cal.getTimeInMillis();
        }

        public final String getTimeString() {
            return String.format("%02d:%02d", hour, minute);
        }

        /**
         * If today's occurrence has passed, steps forward one day, so the result is always at or
         * after now.
         */
        public final long getNextTimeMillis() {
            Calendar cal = getScheduledCalendar();
            if(cal.before(Calendar.getInstance())) cal.add(Calendar.DAY_OF_MONTH, 1);
            return cal.getTimeInMillis();
        }

        /**
         * Absolute time of the nearest occurrence, which may lie in the past when the previous one
         * is closer.
         */
        public final long getNextScheduledMillis() {
            return getDeltaMillis() + System.currentTimeMillis();
        }

        /**
         * Signed distance to whichever occurrence is closer: positive is ahead, negative is past,
         * and ties go to the previous one. For a 09:00 trigger at 08:50 the result is +10 min
         * (against about -23h50m). At 09:20 it is -20 min (against about +23h40m).
         */
        public final long getDeltaMillis() {
            long nextDelta = getNextTimeMillis() - System.currentTimeMillis();
            long prevDelta = getPreviousTimeMillis() - System.currentTimeMillis();
            if(Math.abs(nextDelta) < Math.abs(prevDelta)) return nextDelta;
            return prevDelta;
        }

        /**
         * True from 10 minutes before through 30 minutes after the occurrence. For example, delta
         * -20 min gives 20 < 30, so true; +15 min gives false; delta 0 takes the first branch and
         * is true.
         */
        public final boolean isWithinWindow() {
            final long delta = getDeltaMillis();
            //If before, get positive offset from now, if after now get the negative offset from now.
            if(delta <= 0) return delta * -1L < recentWindowMillis;
            return delta < triggerWindowMillis;
        }

        /**
         * Zero means never prepared. Otherwise the trigger is recent for 40 minutes after
         * lastShownMillis.
         */
        public final boolean wasShownRecently() {
            if(lastShownMillis == 0) return false;
            return System.currentTimeMillis() - lastShownMillis < shownCooldownMillis;
        }

        @Override
        public final String toString() {
            return getTimeString();
        }

    }

    /**
     * Returns the first trigger in sort order that was not prepared in the last 40 minutes. It
     * does not filter by enabled flag or window, because it asks getTimeTriggers for all triggers.
     */
    public static Trigger getNextTriggerToPrepare(Context context, SharedPreferences prefs) {
        List<Trigger> triggers = getTimeTriggers(context, prefs, false, false);
        if(triggers == null || triggers.isEmpty()) return null;
        for(Trigger t: triggers) {
            if(t.wasShownRecently()) {
                Log.d(logTag, "getNextTriggerToPrepare(): Skipping trigger ["+t+"] as it was shown/prepared too recently.");
                continue;
            }
            return t;
        }

        return null;
    }

    /**
     * Returns an empty list when the app config is too old or missing, or when opt-in is required
     * and not granted (unless ignoreOptInStatus), or when no trigger ids are stored. Ids whose
     * time value is null, not in "H:M" form, or out of range are skipped. With includeOnlyValid,
     * only triggers inside their window are kept.
     */
    public static List<Trigger> getTimeTriggers(Context context, SharedPreferences prefs, boolean includeOnlyValid, boolean ignoreOptInStatus) {
        if(MyApplication.from(context).configManager.isConfigTooOldOrUnavailable()) {
            Log.i(logTag, "Application config is too old to be used. Shutting down time-based triggers.");
            return Collections.emptyList();
        }
        if(!ignoreOptInStatus && BuildParams.inst.getRequireTimeTriggerOptIn()) {
            final Boolean optInStatus = AppPreferences.getTimeTriggerOptStatus(prefs);
            if (optInStatus == null || !optInStatus) {
                return Collections.emptyList();
            }
        }
        Set<String> frequencies =  AppPreferences.getFrequencies(prefs);
        if(frequencies == null || frequencies.isEmpty()) return Collections.emptyList();

        List<Trigger> triggers = new ArrayList<Trigger>(frequencies.size());
        for(String triggerId: frequencies) {
            final String value = AppPreferences.getTriggerTimeForKey(prefs, triggerId);
            final long lastShownMillis = AppPreferences.getTriggerLastShown(prefs, triggerId);
            if(value != null) {
                Trigger trigger = null;
                boolean triggerEnabled = AppPreferences.isTriggerEnabledUser(prefs, triggerId);

                // Needs exactly two parts, so "8:30" parses but "08:30:00" is rejected. A
                // non-numeric part makes Integer.valueOf throw NumberFormatException, and nothing
                // catches it here.
                final String[] parts = StringUtils.trimToEmpty(value).split(":");
                if(parts.length != 2) {
                    Log.e(logTag, "Trigger time value ["+value+"] not properly formatted.");
                } else {
                    trigger = new Trigger();
                    trigger.offsetMillis = getTimeTriggerOffset(context);
                    trigger.triggerId = triggerId;
                    trigger.lastShownMillis = lastShownMillis;
                    trigger.enabled = triggerEnabled;
                    trigger.hour = Integer.valueOf(parts[0]);
                    trigger.minute = Integer.valueOf(parts[1]);
                    // Rejects values such as "24:00" or "12:60" after they have been parsed.
                    if(trigger.hour > 23 || trigger.hour < 0 || trigger.minute < 0 || trigger.minute > 59) {
                        Log.e(logTag, "Trigger time value ["+value+"] not properly formatted.");
                        trigger = null;
                    }
                }

                if(trigger != null){
                    if(!includeOnlyValid || trigger.isWithinWindow()) triggers.add(trigger);
                }
            }
        }
        // In-window triggers sort by their nearest occurrence, which can be in the past, and the
        // others by their next future time. At 09:20, a 09:00 trigger (delta -20 min, in window)
        // sorts by 09:00 today and comes before a 09:30 one (delta +10 min, not under 10, so out),
        // which sorts by 09:30.
        Collections.sort(triggers, new Comparator<Trigger>() {
            @Override
            public int compare(Trigger t1, Trigger t2) {
                final long t1Next = t1.isWithinWindow() ? t1.getNextScheduledMillis() : t1.getNextTimeMillis();
                final long t2Next = t2.isWithinWindow() ? t2.getNextScheduledMillis() : t2.getNextTimeMillis();
                return Long.valueOf(t1Next).compareTo(t2Next);
            }
        });
        return triggers;
    }

    /**
     * Cancels the last posted notification. It does nothing when none was posted, or when the new
     * id matches, so the same notification is left in place.
     */
    private void cancelNotification(final Context context, Integer newNotificationId) {
        if(this.notificationId == null) return;
        if(newNotificationId != null && newNotificationId.intValue() == this.notificationId.intValue()) return;
        Log.d(logTag, "CANCEL EXISTING NOTIFICATION ID = " + this.notificationId);

        NotificationManager nm =(NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(this.notificationId);
    }

    /**
     * Replaces any prepared trigger with a push trigger: it closes the existing views and cancels
     * the notification unless its id matches the push's. It only records the push data and a fixed
     * id with type "full-screen". The full-screen view is built at reveal time in onStartCommand.
     * The stored notificationId is -1 when the start intent carried none.
     */
    private synchronized void preparePushTrigger(Intent pushIntent, Map<String, String> pushPayload, int notificationId) {
        if(this.triggerId != null) {
            Log.d(logTag, "Aborting currently prepared time trigger: "+ this.triggerId + " / "+this.triggerType + " in favor of push trigger.");
            this.triggerId = null;
            this.triggerType = null;
            this.pushIntent = null;
            this.pushPayload = null;
            if(trayView != null) {
                trayView.close(); trayView = null;
            }
            if(fullScreenView != null) {
                fullScreenView.dismiss(); fullScreenView = null;
            }
            cancelNotification(getApplicationContext(), notificationId);
        }
        this.triggerId = "TRIGGER_ID:PUSH_MESSAGE";
        this.triggerType = "full-screen";
        this.pushIntent = pushIntent;
        this.pushPayload = pushPayload;
        this.notificationId = notificationId;
        AppPreferences.setLastTrayPrepAttempt(prefs, System.currentTimeMillis());
        AppPreferences.setTriggerLastShown(prefs, this.triggerId, System.currentTimeMillis());

    }

    /**
     * Creates the full-screen view only once and reloads the URL on every call. When asked, it
     * posts the tray notification and keeps its id for later cancelling.
     */
    private void showFullScreenView(Parcelable bundle, String url, String campaignID, String creativeID, boolean includeNotification ) {
        if (fullScreenView == null) {
            fullScreenView = new TrayFullScreenView(this, this, bundle);
            fullScreenView.resetState();
        }
        fullScreenView.loadTrayUrl(url, campaignID, creativeID);
        if(includeNotification) {
            this.notificationId = showNotification();
        }
    }

    /**
     * Always cancels the notification and writes the reveal timestamp that prepareTrigger's
     * 10-second gap reads, even when nothing is prepared. It reads the prepared fields into locals
     * and then clears them at the end, whether or not a view was actually revealed.
     */
    private synchronized void revealTrigger(final boolean hideForegroundServiceNotificationOnClose) {
        cancelNotification(this, null);
        AppPreferences.setTimeStampMillis(prefs,System.currentTimeMillis());
        String triggerId = this.triggerId;
        String triggerType = this.triggerType;
        if(triggerId == null) {
            return;
        }
        Log.d(logTag, "Revealing the trigger: "+triggerId+" type: "+triggerType);

        long autoHideTime;
        // When revealed from a notification or push, the auto-dismiss time is 0. Otherwise it
        // comes from the config entry for this trigger type.
        if (hideForegroundServiceNotificationOnClose) {
            autoHideTime = 0;
        } else {
            autoHideTime = AppPreferences.getAutoDismissTimeMillis(((MyApplication) getApplicationContext()).configManager.getConfig(), triggerType);
        }
        final boolean loadFullScreenPopup = triggerType.equalsIgnoreCase("full-screen");
        Log.d(logTag, "Fullscreen tray? "+loadFullScreenPopup+" autoHideTime: "+autoHideTime+" (disabled? "+hideForegroundServiceNotificationOnClose+")");
        if(loadFullScreenPopup) {
            if(fullScreenView == null) {
                Log.e(logTag, "Prepared trigger is supposed to be a fullscreen view, but no fullscreen view was prepared");
            } else {
                fullScreenView.setAutoDismissTime(autoHideTime);
                fullScreenView.revealTray();
            }
        } else {
            // The compact tray is revealed only if it exists, no recommendations request holds the
            // permit, and recommendations have arrived.
            if(trayView != null && requestPermit.availablePermits() != 0 && recommendations != null) {
                trayView.setAutoDismissTime(autoHideTime);
                trayView.revealTray();
            }
        }
        this.triggerId = null;
        this.triggerType = null;
        this.pushIntent = null;
        this.pushPayload = null;
    }

    /**
     * Handles recommendation delivery, both from the network and from prepareTrigger's cached
     * replay, where response is null. On success it stores the result, fills the tray when there
     * are apps, and posts the notification even when the list is empty. On failure it dismisses
     * the prepared trigger.
     */
    Callback<WidgetData> appsCallback = new Callback<WidgetData>() {
        @Override
        public final void success(final WidgetData recommendations, final Response response) {
            try {
                Log.d(logTag, "appsCallback.success(" + recommendations + ", " + response + ")");
                // Dereferences getApps() on any non-null result, so a result without an app list
                // would throw here. The finally block still releases the permit.
                Log.i(logTag, "Received apps callback with: " + ((recommendations == null ? "null" : (("" + recommendations.getApps().size()) + " apps."))));
                TrayServiceLockScreen.this.recommendations = recommendations;
                if (recommendations != null && recommendations.getApps().size() > 0 && trayView != null) {
                    Log.i(logTag, "buildTray");
                    trayView.setRecommendations(recommendations);
                    if (AppPreferences.getLockscreenDisplayType(prefs).equalsIgnoreCase("apps-with-detail")) {
                        // In the detail layout the first recommended app is the one shown
                        // expanded.
                        trayView.app = recommendations.getApps().get(0);
                    }
                }
                notificationId = showNotification();
            } finally {
                // Release is in finally so an exception while building the tray cannot leave the
                // permit held, which would otherwise block every later fetch and reveal.
                requestPermit.release();
            }
        }

        @Override
        public final void failure(final RetrofitError error) {
            dismissTrigger(triggerId);
            requestPermit.release();
        }
    };


    /**
     * One permit: it is taken in prepareTrigger before fetching or replaying recommendations and
     * is released only by appsCallback. While it is held, revealTrigger will not show the compact
     * tray.
     */
    private Semaphore requestPermit = new Semaphore(1);

    /**
     * Returns false if a trigger is already prepared. Given no id, it looks for a time trigger
     * only if at least 10 seconds have passed since the last reveal, for example not when it was 5
     * s ago. If none is found, it falls back to a pending push trigger. An explicit id skips the
     * enabled, window and cooldown checks entirely.
     */
    private synchronized boolean prepareTrigger(String triggerIdToPrepare) {
        if(this.triggerId != null) {
            Log.d(logTag, "Already have a tray [triggerID: "+this.triggerId+"] prepared/preparing - not preparing another.");
            return false;
        }
        if(triggerIdToPrepare == null) {
            //First make sure that we've met a minimum separation period between the time when the last trigger was shown and now.
            final long lastTimeStampMillis = AppPreferences.getTimeStampMillis(prefs);
            final long deltaMillis = System.currentTimeMillis() - lastTimeStampMillis;
            if(deltaMillis < minTriggerGapMillis) {
                Log.d(logTag, "Too recent since last time trigger showed. Last showing: " + TimeUnit.MILLISECONDS.toMinutes(deltaMillis) + " minutes. Not looking for a time trigger.");
                triggerIdToPrepare = null;
            } else {
                triggerIdToPrepare = getCurrentTimeTrigger();
            }

            if(triggerIdToPrepare == null) { //If no time trigger is set, check for a pending push trigger.
                triggerIdToPrepare = getPendingPushTrigger();
            }

            if(triggerIdToPrepare == null) return false;
        }

        //Record when this trigger was prepared.
        AppPreferences.setLastTrayPrepAttempt(prefs, System.currentTimeMillis());
        // Stamping last-shown here makes wasShownRecently true for 40 minutes, so the same time
        // trigger is not prepared twice within its window.
        AppPreferences.setTriggerLastShown(prefs, triggerIdToPrepare, System.currentTimeMillis());

        // The stored type selects the view: "full-screen" loads the web popup, and any other value
        // builds the compact tray.
        final String triggerType = AppPreferences.getSuffixedType(prefs, triggerIdToPrepare);
        
        final boolean loadFullScreenPopup = triggerType.equalsIgnoreCase("full-screen");
        final Bundle bundle = new Bundle();
        // Both views start from a closed state encoded as the enum ordinal.
        bundle.putInt("tray_state", TrayView.TrayState.TRAY_CLOSED.ordinal());

        this.triggerId = triggerIdToPrepare;
        this.triggerType = triggerType;
        if(loadFullScreenPopup) {
            final String url = prefs.getString("PREFERENCE_FULL_SCREEN_TRAY_URL", null);
            showFullScreenView(bundle, url, null, null, true);

        } else {
            Log.d(logTag, "buildViews("+bundle+")");
            if (trayView == null) {
                trayView = new TrayView(this, this, bundle);
                trayView.recalculateLayout();
            }

            final boolean loadWithDetail = triggerType.equalsIgnoreCase("apps-with-detail");
            final boolean loadOnlyIcon = triggerType.equalsIgnoreCase("apps");
            Log.d(logTag, "Building tray view - loadDetail: "+loadWithDetail+" onlyIcon: "+loadOnlyIcon);
            // Refresh is due when the last fetch is older than the configured interval. With a
            // 30-minute interval and a fetch 45 minutes ago, refreshApps is true.
            boolean refreshApps = (System.currentTimeMillis() - AppPreferences.getRecsTimestamp(prefs)) > TimeUnit.MINUTES.toMillis(AppPreferences.getRecsIntervalMins(prefs));

            // If the permit is taken, a fetch is already running and its callback will fill this
            // tray, so no second request is sent.
            if(requestPermit.tryAcquire()) {
                if (refreshApps || recommendations == null) {
                    APIRequester.getInstance(this).sendRecommendationsRequest(this, "tray", appsCallback);
                    // The timestamp is set when the request is sent, not when it succeeds, so a
                    // failed fetch still delays the next refresh.
                    AppPreferences.setRecsTimestamp(prefs, System.currentTimeMillis());
                } else {
                    // Replays cached recommendations through the view's message queue, so the
                    // callback runs after the layout setup below. The callback releases the
                    // permit.
                    trayView.post(new Runnable() {
                        @Override
                        public void run() {
                            appsCallback.success(TrayServiceLockScreen.this.recommendations, null);
                        }
                    });
                }
            }
            // The tray is put in the minimized state before its layout is recalculated.
            trayView.trayState = TrayView.TrayState.TRAY_MINIMIZED;
            trayView.recalculateLayout();
            trayView.setLoadWithDetailExpanded(loadWithDetail);
            trayView.setOnlyIcon(loadOnlyIcon);
        }

        // Drop the prepared trigger if it is still pending when the timeout runs out.
        final String id = triggerIdToPrepare;
        // The captured id makes this a no-op if the trigger was already revealed or replaced,
        // because dismissTrigger compares it with the current triggerId.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissTrigger(id);
            }
        }, trayTimeoutMillis);

        return true;
    }

    /**
     * Acts only when triggerID matches the currently prepared trigger. It then closes both views,
     * clears every prepared field and cancels the notification.
     */
    private synchronized void dismissTrigger(final String triggerID) {
        if(triggerID == null) return;
        if(this.triggerId == null) return;
        if(!triggerID.equals(this.triggerId)) return;

        if(trayView != null) {
            trayView.close();
        }

        if(fullScreenView != null) {
            fullScreenView.dismiss();
        }
        trayView = null;
        fullScreenView = null;
        triggerId = null;
        triggerType = null;
        pushIntent = null;
        pushPayload = null;
        cancelNotification(this, null);
    }

    /**
     * Returns the first id from the lock-screen trigger set whose boolean preference of the same
     * name is true. Which id wins depends on the Set's iteration order.
     */
    private String getPendingPushTrigger() {
        final Set<String> frequencies =  AppPreferences.getFrequenciesLock(prefs);
        if(frequencies == null) return null;

        for(String triggerId: frequencies) {
            final boolean pending = prefs.getBoolean(triggerId, false);
            if(pending) return triggerId;
        }

        return null;
    }

    /**
     * Scans only in-window triggers, earliest first, and returns the first one that is enabled and
     * not prepared in the last 40 minutes.
     */
    private String getCurrentTimeTrigger() {
        List<Trigger> triggers = getTimeTriggers(this, prefs, true, false);

        for(Trigger trigger: triggers) {
            if(!trigger.enabled) {
                Log.d(logTag, "Trigger [" + trigger.triggerId + "] is not enabled. Scheduled time: "+ trigger.toString() + " Skipping.");
                continue;
            }
            boolean triggerAllowed = trigger.isWithinWindow();
            boolean shownRecently = trigger.wasShownRecently();
            long deltaMillis = trigger.getDeltaMillis();
            boolean enoughDiff = triggerAllowed;
            Log.d(logTag, "Trigger [" + trigger.triggerId + "] is enabled. Within window: " + triggerAllowed + " Shown recently: " + shownRecently +" Scheduled time: "+ trigger.toString()+ " Delta time: "+deltaMillis+ " Long enough? "+enoughDiff );
            if(triggerAllowed && !shownRecently) {
                Log.d(logTag, "getCurrentTimeTrigger(): Found time based trigger: "+trigger.triggerId+": "+trigger.toString());
                return trigger.triggerId;
            }
        }

        return null;
    }

    // Posts the "new apps" notification and returns its id.
    private int showNotification() {
        Intent intent = new Intent(TrayServiceLockScreen.this, OnTrayReadyNotificationReceiver.class);
        // Uses the process uid as request code; FLAG_UPDATE_CURRENT reuses the same PendingIntent
        // across calls.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(TrayServiceLockScreen.this, android.os.Process.myUid(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_logo)
                .setContentTitle("New Apps for You!")
                .setContentText("Tap to view great new apps and games.");
        notifBuilder.setOngoing(false);
        notifBuilder = notifBuilder.setSound(alarmSound);
        notifBuilder = notifBuilder.setContentIntent(pendingIntent);
        notifBuilder.setContentIntent(pendingIntent);
        try {
            // The large icon is optional. A decode failure is logged and the notification is still
            // posted without it.
            Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.app_icon);
            if(icon != null) {
                notifBuilder = notifBuilder.setLargeIcon(icon);
            }
        } catch(Exception exc) {
            Log.e(logTag, "Unable to use a large app icon for the notification.", exc);
        }

        NotificationManager nm =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification n = notifBuilder.build();
        // A fixed id means each post replaces the previous tray notification, and
        // cancelNotification always targets it.
        final int notificationId = 2;
        nm.notify(notificationId, n);
        return notificationId;
    }

    /**
     * Drops both static views and leaves foreground, but the prepared trigger fields stay as they
     * are.
     */
    @Override
    public final void onTrayClosed() {
        trayView = null;
        fullScreenView = null;
        stopForeground(true);
    }

    /**
     * Leaves foreground, then shows the intro toast once. The shown flag is written only after
     * show() returns without error.
     */
    @Override
    public final void onTrayMinimized() {
        stopForeground(true);
        //Show toast if the intro message hasn't been shown yet.
        try {
            if(AppPreferences.hasShownIntroMessage(prefs)) {
                return;
            }
            final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            final View toastLayout = inflater.inflate(R.layout.intro_message_toast, null);
            final Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastLayout);
            toast.show();
            AppPreferences.setIntroMessageShown(prefs);
        } catch(Exception exc) {
            Log.e(logTag, "Failed to show introduction message", exc);
        }


    }

    /**
     * Promotes the service to foreground with an ongoing minimum-priority notification while
     * details are open. The stopForeground(true) calls in onTrayClosed and onTrayMinimized remove
     * it.
     */
    @Override
    public final void onDetailsShown() {
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);
        notifBuilder.setOngoing(true);
        notifBuilder.setContentTitle("FOREGROUND NOTIFICATION").setContentText("FOREGROUND NOTIFICATION").setPriority(Notification.PRIORITY_MIN);
        startForeground( 16412, notifBuilder.build());
    }


    /**
     * When the last config update is older than the auto-refresh interval, registers for events if
     * needed and asks the config manager to ensure a config. Any exception is logged and
     * swallowed.
     */
    @Override
    public void onAndroidAdIdReady() {
        try {
            final Long millisSinceConfigUpdate = System.currentTimeMillis() - AppPreferences.getConfigLastUpdate(prefs);
            final long autoRefreshTimeoutMillis = AppPreferences.getAutoRefreshIntervalMillis(getApplicationContext(), prefs);
            // An interval of 60 minutes requires more than 3,600,000 ms since the last config update.
            final boolean needConfigUpdate = millisSinceConfigUpdate > autoRefreshTimeoutMillis;
            if(needConfigUpdate) {
                Log.d(logTag, "onAndroidAdIdReady(): EventBus Registered? = " + EventBus.getDefault().isRegistered(this));
                if(!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this, "onEvent");
                }
                final MyApplication mainApp = (MyApplication) getApplicationContext();
                mainApp.configManager.ensureConfig();
            }
        } catch(Exception exc) {
            Log.e(logTag, "Failed to handle the Android AD ID Ready event", exc);
        }

    }

    /**
     * Returns null, so the service cannot be bound and works only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind(" + intent + ")");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(logTag,"onConfigurationChanged(): "+newConfig);

    }

    /**
     * prefs is set first because every later step and handler reads it. When the ad-id check
     * returns false, onAndroidAdIdReady runs directly instead of waiting for that callback.
     */
    @Override
    public void onCreate() {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            Log.d(logTag, "onCreate(): EventBus Registered? = " + EventBus.getDefault().isRegistered(this));
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this, "onEvent");
            }
            if (!APIRequester.isListeningForAndroidAdId(this, this) ){
                onAndroidAdIdReady();
            }
        } catch(Exception exc) {
            Log.e(logTag, "Failed to handle the onCreate event", exc);
        }

    }

    /**
     * Unregisters from the event bus, closes both views, and removes all pending handler
     * callbacks, which cancels every trigger timeout.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            Log.d(logTag,"onDestroy(): EventBus Registered? = " + EventBus.getDefault().isRegistered(this));
            EventBus.getDefault().unregister(this);

            if (trayView != null) {
                trayView.close();
                trayView = null;
            }
            if (fullScreenView != null) {
                fullScreenView.dismiss();
                fullScreenView = null;
            }
            handler.removeCallbacksAndMessages(null);
            Log.i("TrayServiceB", "destroyed");

        } catch(Exception exc) {
            Log.e(logTag, "Failed to handle the onDestroy event", exc);
        }

    }

    @SuppressWarnings("unused")
    public void onEvent(final MessageEvent event) {
        try {
            Log.d(logTag,"Got ShowFullScreenPopupEvent, message = "+event.message);
            if(fullScreenView != null) {
                fullScreenView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fullScreenView != null) {
                            final String url = PreferenceManager.getDefaultSharedPreferences(TrayServiceLockScreen.this).getString("PREFERENCE_FULL_SCREEN_TRAY_URL", null);
                            fullScreenView.resetState();
                            if(event.message != null) {
                                fullScreenView.messageView.setText(event.message);
                                fullScreenView.messageView.setVisibility(View.VISIBLE);
                            }
                            fullScreenView.loadTrayUrl(url, null, null);

                        }
                    }
                });
            }
        } catch(Exception exc) {
            Log.e(logTag, "Failed to handle the ShowFullScreenPopup event", exc);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(final SubPageEvent event) {
        try {
            Log.d(logTag,"Got ShowSettingsPageEvent, subPage = "+event.subPage);
            if(fullScreenView != null) {
                fullScreenView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fullScreenView != null) {
                            fullScreenView.expandTray(true);
                        }
                    }
                });
            }
        } catch(Exception exc) {
            Log.e(logTag, "Failed to handle the ShowSettingsPage event", exc);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ReloadEvent event) {
        // Reload events need no handling here.
    }

    /**
     * A sticky restart delivers a null intent, so every flag is false and the service stops.
     * "prepare_tray" prepares either a push trigger (when push data is present) or a time/pending
     * trigger, and reschedules the alarm even if preparation returned false. "tray_triggered"
     * reveals a prepared push or the prepared trigger. The method returns START_STICKY even after
     * stopSelf.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final boolean showTray = intent != null && intent.getBooleanExtra("tray_triggered", false);
            final boolean prepareTray = intent != null && intent.getBooleanExtra("prepare_tray", false);
            final boolean hideForegroundServiceNotificationOnClose = intent != null && intent.getBooleanExtra("from_notification", false);
            int notificationID = intent != null ? intent.getIntExtra("notification_id", -1) : -1;
            Intent pushIntent = intent == null ? null : (Intent)intent.getParcelableExtra("push_intent");
            Map<String, String> pushPayload = intent == null ? null : (Map<String, String>)intent.getSerializableExtra("push_payload");
            Log.d(logTag, String.format("onStartCommand(%s, %d, %d) showTray: %s prepareTray: %s fromNotif: %s notificationID: %d pushIntent: %s pushPayload: %s", intent, flags, startId, showTray, prepareTray, hideForegroundServiceNotificationOnClose, notificationID, pushIntent, pushPayload));
            if(prepareTray) {
                if(pushIntent != null || pushPayload != null) {
                    preparePushTrigger(pushIntent, pushPayload, notificationID);
                } else {
                    String triggerID = intent != null ? intent.getStringExtra("apptray_trigger_id") : null;
                    prepareTrigger(triggerID);
                    AlarmScheduler.scheduleTrayAlarm(this);
                }
            } else if(showTray) {
                // These fields are non-null only after preparePushTrigger, so this branch reveals
                // a prepared push; the intent form takes precedence over the map form.
                if(this.pushIntent != null || this.pushPayload != null) {
                    final CustomPushReceiver.PushPayload messagePayload;
                    if(this.pushIntent != null) {
                        messagePayload = new CustomPushReceiver.PushPayload(this.pushIntent);
                    } else {
                        messagePayload = new CustomPushReceiver.PushPayload(this.pushPayload);
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putInt("tray_state", TrayView.TrayState.TRAY_CLOSED.ordinal());
                    if(messagePayload.clickLink != null) {
                        // Appends a random "_rid" value in [0, 1e9) so each reveal's link is
                        // distinct. "page" becomes "page?_rid=…", and "page?a=1" becomes
                        // "page?a=1&_rid=…".
                        messagePayload.clickLink = messagePayload.clickLink.contains("?") ? messagePayload.clickLink + "&" : messagePayload.clickLink + "?";
                        messagePayload.clickLink = messagePayload.clickLink + "_rid=" + (int)(1000000000 * Math.random());
                        Log.d(logTag, "Adding random number to trigger push payload link: "+messagePayload.clickLink);
                    }
                    showFullScreenView(bundle, messagePayload.clickLink, messagePayload.campaignId, messagePayload.creativeId, false);
                    // Passing true sets auto-dismiss time 0 for the push popup.
                    revealTrigger(true);

                } else {
                    revealTrigger(hideForegroundServiceNotificationOnClose);
                }
            } else {
                Log.e(logTag, "onStartCommand: Neither showTray nor prepareTray provided - nothing to do - shutting back down");
                // stopSelf(startId) stops the service only if no newer start command has arrived
                // since this one.
                stopSelf(startId);
            }
        } catch(Exception exc) {
            Log.e(logTag, "Failed to handle the Start Command", exc);
            stopSelf(startId);
        }

        return Service.START_STICKY;
    }



}
