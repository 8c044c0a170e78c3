/*
 * Re-creates the periodic config fetch schedule through the application's config manager whenever
 * this receiver's broadcast arrives, and logs any exception so the receiver itself does not fail.
 */
package com.jallevex.apptray.dev.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevex.apptray.dev.MyApplication;

public class OnBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try
        {
	        // Set up the config fetch timer without forcing an immediate fetch
	        MyApplication.from(context).configManager.setupFetchConfigTimerNoForce(context);
        }
        catch (Exception e)
        {
            Log.e("OnBootReceiver", "Failed to handle the onBoot event", e);
        }
    }
}
