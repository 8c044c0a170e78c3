/*
 * Handles a broadcast by recording the time it arrived and starting the tray with the flag false;
 * any failure is only logged.
 */
package com.jallevex.apptray.dev.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevex.apptray.dev.helpers.AlarmScheduler;

public class OnUserPresentReceiver extends BroadcastReceiver {

    private static final String TAG = "OnUserPresentReceiver";

    /**
     * Stays -1 until a broadcast is handled in this process; being static, it is shared by all
     * instances.
     */
    private static long lastPresentMillis = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            lastPresentMillis = System.currentTimeMillis();
            AlarmScheduler.startTrayFromTrigger(context, false);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle the OnUserPresent event", e);
        }
    }
}
