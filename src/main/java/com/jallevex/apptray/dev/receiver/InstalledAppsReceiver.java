/*
 * Watches package add and remove broadcasts and reacts to each one in three steps. It posts an
 * AppStatus event on the default EventBus. If a logging URL is stored and the terms of service are
 * accepted, it reports the package to the server. It then sends a reload broadcast to each enabled
 * home screen widget. All of this is skipped when the "use_apps" preference is off, the intent has
 * no data, or the broadcast is part of a package replace.
 */
package com.jallevex.apptray.dev.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.events.AppStatus;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.InstalledAppsInterface;
import com.jallevex.apptray.dev.widget.FiveAppsWidgetProvider;
import com.jallevex.apptray.dev.widget.WidgetProvider;

import de.greenrobot.event.EventBus;

public class InstalledAppsReceiver extends BroadcastReceiver
{
    private Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // use_apps defaults to true, so the receiver stays active until the preference is set
            // to false.
            if (!prefs.getBoolean("use_apps", true))
                return;
            // The package name comes from the intent's data URI, so a broadcast without data has
            // nothing to report.
            if (intent.getData() == null)
                return;

            final String action = intent.getAction();
            // For a package URI such as package:com.example.app this gives the bare name
            // com.example.app.
            final String packageName = intent.getData().getSchemeSpecificPart();
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // Both flags are false for any other action, such as a plain ACTION_PACKAGE_REMOVED.
            // Such events are still posted as not installed and still refresh the widgets, but
            // they are never reported to the server.
            final boolean installed = action.equals(Intent.ACTION_PACKAGE_ADDED);
            final boolean uninstalled = action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED);

            if (replacing) // do not monitor replacing goes on because it doesn't mean that the user has uninstalled app
    			return;

    	    // The preference key depends on the action. A missing key gives null, which only turns
    	    // off the server report.
    	    String url = prefs.getString(installed ? "installed_apps_url" : "uninstalled_apps_url", null);
    	    // Without a logging URL only the report to the server is skipped
    	    InstalledAppsInterface restInterface = url != null ? APIRequester.buildRestAdapter(url).create(InstalledAppsInterface.class) : null;
    	    // The returned instance is discarded. The call is made for what getInstance does with
    	    // the context before the static APIRequester getters are read below.
    	    APIRequester.getInstance(context);

            // always notify parts of the app that the app has been installed or removed
    	    try
    	    {
    	        EventBus.getDefault().post(new AppStatus(packageName, installed));
    	    }
		    catch (Exception e)
		    {
			    // The post has its own try block, so an EventBus failure does not stop the server
			    // report or the widget refresh that follow.
			    Log.e("InstalledAppsReceiver", "Unable to post AppInstallationEvent to EventBus", e);
		    }

            // Only log the installed app if the user has accepted the TOS
            if (restInterface != null && MyApplication.from(context).isTosAccepted())
            {
        	    // Both requests pass doNothingCallback, so their outcome is not acted on here.
        	    if (installed)
        	    {
                    Log.d("InstalledAppsReceiver", "Logging installed app to user profile: user id = " + APIRequester.getAppTapUserID() + ", app installed = " + packageName);
                    restInterface.logInstalledApps(APIRequester.getPublisherID(), APIRequester.getSiteID(), APIRequester.getAppManagedUserID(),
			                APIRequester.getAppTapUserID(), APIRequester.getAndroidAdID(), packageName, APIRequester.doNothingCallback);
        	    }
        	    else if (uninstalled)
        	    {
                    Log.d("InstalledAppsReceiver", "Logging removed app to user profile: user id = " + APIRequester.getAppTapUserID() + ", app removed = " + packageName);
                    restInterface.logUnInstalledApps(APIRequester.getPublisherID(), APIRequester.getSiteID(), APIRequester.getAppManagedUserID(),
			                APIRequester.getAppTapUserID(), APIRequester.getAndroidAdID(), packageName, APIRequester.doNothingCallback);
        	    }
            }

            // Tell the enabled widgets that the set of installed apps has changed
            if (MyApplication.from(context).isTosAccepted())
            {
                // Each enabled provider gets its own explicit ACTION_RELOAD_WIDGET broadcast with
                // the app_installed category and the package as new_app_id. The same category is
                // used for removals.
                if (AppPreferences.isHomescreenWidgetEnabled(prefs))
                {
                    final Intent widgetIntent = new Intent("ACTION_RELOAD_WIDGET", null, context, WidgetProvider.class);
                    widgetIntent.addCategory("app_installed");
	                widgetIntent.putExtra("new_app_id", packageName);
                    context.sendBroadcast(widgetIntent);
                }

                if (AppPreferences.is5AppsWidgetEnabled(prefs))
                {
                    final Intent widget5Intent = new Intent("ACTION_RELOAD_WIDGET", null, context, FiveAppsWidgetProvider.class);
                    widget5Intent.addCategory("app_installed");
	                widget5Intent.putExtra("new_app_id", packageName);
                    context.sendBroadcast(widget5Intent);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure above ends handling of this broadcast after logging, and the remaining
            // steps are skipped.
            Log.e("InstalledAppsReceiver", "Exception on handling " + intent.getAction(), e);
        }
    }

}
