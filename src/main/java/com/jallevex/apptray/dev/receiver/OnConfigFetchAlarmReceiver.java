package com.jallevex.apptray.dev.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;
import android.util.Log;

import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.helpers.NetworkUtils;
import com.jallevex.apptray.dev.model.app_configuration.ConfigManager;

import java.util.concurrent.TimeUnit;

/**
 * A broadcast receiver that starts our Config Fetch Service
 */
public class OnConfigFetchAlarmReceiver extends WakefulBroadcastReceiver
{
	// Minimum delay before a rescheduled config fetch
	private final static long MIN_RESCHEDULE_DELAY_MS = TimeUnit.MINUTES.toMillis(1);

	@Override
	public void onReceive(final Context context, final Intent incomingIntent)
	{
		try
		{
			// Start our Config Fetch Service if enough time has passed.  Otherwise, reschedule the alarm.
			final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

			final long configLastUpdate = AppPreferences.getConfigLastUpdate(defaultPrefs);
			final long standardIntervalMsecs = TimeUnit.MINUTES.toMillis(AppPreferences.getConfigUpdateIntervalMins(defaultPrefs));
			final long wifiIntervalMsecs = TimeUnit.MINUTES.toMillis(AppPreferences.getConfigUpdateWifiIntervalMins(defaultPrefs));

			boolean timeToFetchConfig = true;
			if (configLastUpdate > 0)
			{
				// Adjust the time by 5 seconds to account for the minor adjustments the OS makes to alarms
				final long msecsSinceLastUpdate = System.currentTimeMillis() - configLastUpdate + TimeUnit.SECONDS.toMillis(5);
				final String currentNetworkType = NetworkUtils.getConnectionType(context);

				Log.d("CONFIG_FETCH", "Delta since last successful fetch = " + msecsSinceLastUpdate + " msecs");
				Log.d("CONFIG_FETCH", "StandardInterval = " + standardIntervalMsecs + " msecs");
				Log.d("CONFIG_FETCH", "WiFiInterval = " + wifiIntervalMsecs + " msecs");
				Log.d("CONFIG_FETCH", "Current Network Type = " + currentNetworkType);

				// Fetch once the standard interval has passed, or the WiFi interval while on WiFi
				timeToFetchConfig = msecsSinceLastUpdate >= standardIntervalMsecs ||
						(wifiIntervalMsecs > 0 && msecsSinceLastUpdate >= wifiIntervalMsecs && NetworkUtils.isOnWifi(context));
			}

			// Kick off the config fetch if it is time (or we have never successfully fetched)
			if (timeToFetchConfig)
			{
				final Intent serviceIntent = new Intent(context, ConfigFetchService.class);
				this.startWakefulService(context, serviceIntent);
			}
			else
			{
				// We're not on WiFi OR the duration is not long enough. So set a new alarm for when we should try it again, whichever comes first.
                final long currentTime = System.currentTimeMillis();
                final long wifiScheduledTime = wifiIntervalMsecs <= 0 ? 0 : currentTime + wifiIntervalMsecs;
                final long lastSuccessTime = configLastUpdate + standardIntervalMsecs;
                long nextConfigTime = wifiScheduledTime > 0 ? Math.min(lastSuccessTime, wifiScheduledTime) : lastSuccessTime;

				// Never reschedule sooner than the minimum delay from now
				if (nextConfigTime - currentTime < MIN_RESCHEDULE_DELAY_MS)
				{
					nextConfigTime = currentTime + MIN_RESCHEDULE_DELAY_MS;
				}


				android.util.Log.d("CONFIG_FETCH", "OnConfigFetchAlarm: Not on wifi or not long enough, rescheduling config fetch for: " + DateFormat.format("yyyy-MM-dd kk:mm:ss z", nextConfigTime));

				ConfigManager.setNextConfigFetchAlarm(context, nextConfigTime);
			}
		}
		catch (Exception e)
		{
			android.util.Log.e("CONFIG_FETCH", "Failed to handle a config fetch alarm.", e);
		}
    }
}
