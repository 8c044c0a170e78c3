/*
 * Reacts to each connectivity broadcast by handing the whole decision to
 * NetworkUtils.refreshServices, and logs any exception instead of letting it escape the receiver.
 */
package com.jallevex.apptray.dev.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.jallevex.apptray.dev.helpers.NetworkUtils;

public class ConnectivityChangeReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try
        {
            // Let NetworkUtils decide what needs to be done for this connectivity change
            NetworkUtils.refreshServices(context);
        }
        catch (Exception e)
        {
            Log.e("ConnectivityChangeRcvr", "Failed to handle the network connectivity change event", e);
        }
    }
}
