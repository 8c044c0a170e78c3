/*
 * Rebuilds the trigger preferences from the config's toolbar trigger displays. It first clears the
 * frequency and frequency-lock lists, then registers each "time" trigger as a frequency with a
 * clock time and every other trigger as a frequency lock. Name, type and enabled state are stored
 * under each trigger's ID. A build flag can add four demo lock triggers, one per tray type, all
 * disabled. The tray alarm is rescheduled last, after every preference is written.
 */
package com.jallevex.apptray.dev.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.model.app_configuration.TriggerDisplay;
import com.jallevex.apptray.dev.model.build.BuildParams;

public final class TriggerPreferences {

    /**
     * Seeds the trigger preferences from the trigger displays of the config.
     */
    public static void seedTriggerPreferences(final SharedPreferences prefs, final Config conf, final Context ctx) {
        //Clear out existing frequencies and frequencies locks
        AppPreferences.removeFrequencies(prefs);
        AppPreferences.removeFrequenciesLock(prefs);

        //Add new frequencies
        for (final TriggerDisplay triggerDisplay : conf.getToolbar().getTriggerDisplays()) {
            final String triggerId = triggerDisplay.getId();
            // The match is exact and case-sensitive: only "time" makes a scheduled trigger, and
            // any other value becomes a frequency lock.
            if (triggerDisplay.getTrigger().equals("time")) {
                String triggerTime = triggerDisplay.getClientTime();
                // Client time is expected as at least four characters HHMM and becomes HH:MM, e.g.
                // "0930" gives "09:30"; a shorter string throws StringIndexOutOfBoundsException.
                triggerTime = triggerTime.substring(0, 2) + ":" + triggerTime.substring(2, 4);
                AppPreferences.addFrequency(prefs, triggerId);
                AppPreferences.setSuffixedName(prefs, triggerDisplay.getName(), triggerId);
                AppPreferences.setSuffixedType(prefs, triggerDisplay.getType(), triggerId);
                AppPreferences.setTriggerTimeSystem(prefs, triggerTime, triggerId);
            } else {
                AppPreferences.addFrequencyLock(prefs, triggerId);
                AppPreferences.setSuffixedType(prefs, triggerDisplay.getType(), triggerId);
                AppPreferences.setSuffixedName(prefs, triggerDisplay.getName(), triggerId);
            }

            // Both kinds take their enabled state from the display's on-by-default flag.
            AppPreferences.setTriggerEnabledSystem(prefs, triggerId, triggerDisplay.isOnByDefault());
        }

        if (BuildParams.inst.getEnableDemoTriggers()) {
            //Add special demo triggers for demoing
            final String testLockOnly = "test_trigger_only_icon";
            // The four demo IDs use the same type strings TrayWrapperActivity reads as trigger
            // types; each is added as a lock and starts disabled.
            AppPreferences.setSuffixedType(prefs, "apps", testLockOnly);
            AppPreferences.addFrequencyLock(prefs, testLockOnly);
            AppPreferences.setTriggerEnabledSystem(prefs, testLockOnly, false);
            AppPreferences.setSuffixedName(prefs, "Trigger (" + ctx.getString(R.string.demo_trigger_icons_no_detail) + ")", testLockOnly);

            final String testLockOnlyDetailOnTap = "test_trigger_apps";
            AppPreferences.setSuffixedType(prefs, "apps-detail-on-tap", testLockOnlyDetailOnTap);
            AppPreferences.addFrequencyLock(prefs, testLockOnlyDetailOnTap);
            AppPreferences.setTriggerEnabledSystem(prefs, testLockOnlyDetailOnTap, false);
            AppPreferences.setSuffixedName(prefs, "Trigger (" + ctx.getString(R.string.demo_trigger_apps_detail_on_tap) + ")", testLockOnlyDetailOnTap);

            final String testLockMedDetail = "test_trigger_detail";
            AppPreferences.setSuffixedType(prefs, "apps-with-detail", testLockMedDetail);
            AppPreferences.addFrequencyLock(prefs, testLockMedDetail);
            AppPreferences.setTriggerEnabledSystem(prefs, testLockMedDetail, false);
            AppPreferences.setSuffixedName(prefs, "Trigger (" + ctx.getString(R.string.demo_trigger_apps_with_detail) + ")", testLockMedDetail);

            final String testLockFullScreen = "test_trigger_fullscreen";
            AppPreferences.setSuffixedType(prefs, "full-screen", testLockFullScreen);
            AppPreferences.addFrequencyLock(prefs, testLockFullScreen);
            AppPreferences.setTriggerEnabledSystem(prefs, testLockFullScreen, false);
            AppPreferences.setSuffixedName(prefs, "Trigger (" + ctx.getString(R.string.demo_trigger_fullscreen) + ")", testLockFullScreen);
        }

        //reschedule alarms
        AlarmScheduler.scheduleTrayAlarm(ctx);

    }

}
