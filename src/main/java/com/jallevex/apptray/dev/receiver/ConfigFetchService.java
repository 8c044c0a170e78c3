/*
 * Handles config fetch intents on the IntentService's single background thread by passing the
 * application and the intent to the config manager's request call, so each intent is processed in
 * arrival order.
 */
package com.jallevex.apptray.dev.receiver;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.jallevex.apptray.dev.MyApplication;

public class ConfigFetchService extends IntentService
{
	private static final String logTag = "ConfigFetchService";


	public ConfigFetchService()
	{
		super("ConfigFetchService");
	}

	/**
	 * Releases the wake lock held for an intent started through OnConfigFetchAlarmReceiver
	 */
	public static void completeConfigFetch(final Intent incomingIntent)
	{
		OnConfigFetchAlarmReceiver.completeWakefulIntent(incomingIntent);
	}

	@Override
	protected void onHandleIntent(final Intent incomingIntent)
	{
		try
		{
			final MyApplication app = (MyApplication)getApplicationContext();
			app.configManager.sendConfigRequest(app, incomingIntent);
		}
		catch (Exception e)
		{
			// A failure is logged and dropped, so the worker goes on to the next queued intent.
			Log.e(logTag, "Failed to handle the Config Fetch Service intent", e);
		}
	}
}
