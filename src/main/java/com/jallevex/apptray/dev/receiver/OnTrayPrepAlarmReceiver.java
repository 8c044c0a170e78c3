/*
 * Handles the tray preparation alarm. With a network available it starts tray preparation at once.
 * Without one it schedules another tray alarm, so the work is put off rather than attempted
 * offline.
 */
package com.jallevex.apptray.dev.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.NetworkUtils;

public class OnTrayPrepAlarmReceiver extends BroadcastReceiver
{
	private static long lastPrepareTime = -1;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try
        {
			if (NetworkUtils.isNetworkAvailable(context))
			{
				android.util.Log.d("TRAY_PREP_FETCH", "OnTrayPrepAlarmReceiver.onReceive(" + context + ", " + intent + ")");

                AlarmScheduler.startTrayPrep(context);
			}
            else
            {
                // No network yet: schedule another alarm
                AlarmScheduler.scheduleTrayAlarm(context);
            }
        }
        catch (Exception e)
        {
            // Exceptions from either branch are logged. If scheduleTrayAlarm fails, this receiver
            // sets no new alarm.
            Log.e("OnTrayPrepAlarmReceiver", "Failed to handle the onTrayPrepAlarm event", e);
        }
    }
}
