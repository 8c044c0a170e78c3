/*
 * Saves the Google Play install referrer from the broadcast's "referrer" extra into default shared
 * preferences, then forces an immediate config fetch through the application's config manager.
 */
package com.jallevex.apptray.dev.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.helpers.AppPreferences;

public class InstallReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent rawReferrerData)
	{
		try
		{
			final String referrer = rawReferrerData.getStringExtra("referrer");

			// A null or empty referrer is ignored, so nothing is stored and no fetch is forced.
			if (!TextUtils.isEmpty(referrer))
			{
				final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				AppPreferences.setGooglePlayInstallReferrer(defaultPrefs, referrer);

				// Now that we have a referrer, force a config fetch
				MyApplication.from(context).configManager.setupFetchConfigTimerForceNow(context);
			}
		}
		catch (Exception e)
		{
			// A null intent also ends up here, because getStringExtra is called before any check.
			Log.e("InstallReferrer", "Unable to process the install referrer", e);
		}
	}
}
