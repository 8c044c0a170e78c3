package com.jallevex.apptray.dev.helpers;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Reports the device's app usage of the last day as one "usage_stats" event through EventTagger,
 * which sends it off the main thread.
 */
public class UsageStatsReporter {
    private static final String TAG = "UsageStatsReporter";

    /**
     * The event maps each package to its foreground time in milliseconds over the last day. Nothing
     * is sent before API 21 or when no stats come back (usage access not granted).
     */
    public static void reportUsageStats(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                now - TimeUnit.DAYS.toMillis(1), now);

        // A package may come in more than one daily bucket, so its times are added up.
        Map<String, Long> totals = new HashMap<>();
        if (stats != null) {
            for (UsageStats usage : stats) {
                if (usage.getTotalTimeInForeground() > 0) {
                    Long total = totals.get(usage.getPackageName());
                    totals.put(usage.getPackageName(), (total != null ? total : 0L) + usage.getTotalTimeInForeground());
                }
            }
        }
        Log.d(TAG, "Usage stats for " + totals.size() + " apps");
        if (totals.isEmpty()) {
            return;
        }

        Map<String, String> eventInfo = new HashMap<>();
        for (Map.Entry<String, Long> entry : totals.entrySet()) {
            eventInfo.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        EventTagger.tagEvent(context, "usage_stats", eventInfo);
    }
}
