package com.jallevex.apptray.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevex.apptray.dev.helpers.UsageStatsReporter;

public class TimedUsageStatsService extends BroadcastReceiver {

    /**
     * Exceptions are logged and swallowed, so a failed report never leaves the broadcast callback.
     */
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        try {
            UsageStatsReporter.reportUsageStats(ctx);
        } catch (Exception ex) {
            Log.e(TimedUsageStatsService.class.getSimpleName(), "Failed to handle the TimedUsageStats event", ex);
        }
    }

}
