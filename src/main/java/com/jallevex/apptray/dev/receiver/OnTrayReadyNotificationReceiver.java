/*
 * Handles a broadcast by starting the tray through AlarmScheduler.startTrayFromTrigger with the
 * flag true; any exception is logged under TAG and not rethrown out of onReceive.
 */
package com.jallevex.apptray.dev.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevex.apptray.dev.helpers.AlarmScheduler;

public class OnTrayReadyNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "OnTrayReadyNotRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AlarmScheduler.startTrayFromTrigger(context, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle the OnTrayReadyNotification event", e);
        }
    }
}
