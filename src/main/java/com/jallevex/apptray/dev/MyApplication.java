package com.jallevex.apptray.dev;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.activity.TosState;
import com.jallevex.apptray.dev.activity.TrayFlag;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.app_configuration.ConfigManager;
import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.model.user.UserManager;

import de.greenrobot.event.EventBus;

/**
 * Main application class
 */
public class MyApplication extends Application {
    public static final String LOG_TAG = "MyApplication";

    /**
     * Decides how the next ResultEvent is handled. onEvent moves INITIAL or TOS_ACCEPTED to DONE,
     * and DONE ignores later results. resetState does not reset it.
     */
    private State state = State.INITIAL;
    public boolean tosAccepted = false;
    public String publisherId = null;
    public String tosClickThroughAppId = null;

    public String sessionId = null;
	public String userId = null;

	public ConfigManager configManager;

	/**
	 * Throws ClassCastException if the application context is not a MyApplication.
	 */
	public static MyApplication from(
            final Context context
    ) {
		return (MyApplication) context.getApplicationContext();
	}

	enum State {
		INITIAL, TOS_ACCEPTED, DONE
	}

    /**
     * Loads the current user and saves it again on a background thread, so neither UserManager
     * call runs on the main thread.
     */
    public final void saveUserInBackground() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(
                    final Void... params
            ){
                User user = UserManager.getInstance(getApplicationContext()).getUser();
                UserManager.getInstance(getApplicationContext()).saveUser(user);
                return null;
            }
        };
        task.execute();
    }


	/**
	 * Always true when the build does not require opt-in. Otherwise it reads the stored acceptance
	 * flag.
	 */
	public final boolean isTosAccepted() {
		if (!BuildConfig.inst.getRequireTermsOfServiceOptIn()) {
			return true;
		}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return AppPreferences.hasAcceptedTermsOfService(prefs);
	}

	public final void acceptTos() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppPreferences.setHasAcceptedTermsOfService(prefs, true);
	}

	/**
	 * Clears only the cached IDs and the flag. The event state and the stored acceptance are left
	 * as they are.
	 */
	public final void resetState() {
		tosAccepted = false;
		publisherId = null;
		tosClickThroughAppId = null;
		sessionId = null;
		userId = null;
	}

	
	@Override
	public void onCreate() {
        // Any failure is logged and not rethrown. The remaining startup steps are skipped, but the
        // process keeps running.
        try {
            super.onCreate();
            // Create the API requester
            APIRequester.getInstance(this);
            if (BuildConfig.inst.getWritePubSiteIDsToSharedPrefsOnInitialStartup()) {
                APIRequester.getInstance(this);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                AppPreferences.ensureApptapIds(prefs);
            }
            // Create Config Manager
            configManager = new ConfigManager(this);
            // The check keeps EventBus from throwing on a second registration of the same
            // subscriber. Registering before ensureConfig lets the ResultEvent handlers see the
            // outcome of that load.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this, "onEvent");
            }

            configManager.ensureConfig();

            AlarmScheduler.scheduleTrayAlarm(getApplicationContext());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean isHomescreenWidgetEnabled = AppPreferences.isHomescreenWidgetEnabled(prefs);

            // A refresh alarm is scheduled only for a widget the preferences mark as enabled.
            if (isHomescreenWidgetEnabled) {
                AlarmScheduler.scheduleWidgetRefresh(getApplicationContext(), AlarmScheduler.WidgetType.TYPE_WIDGET);
            }
            
            boolean is5appsWidgetEnabled = AppPreferences.is5AppsWidgetEnabled(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
            if (is5appsWidgetEnabled) {
                AlarmScheduler.scheduleWidgetRefresh(getApplicationContext(), AlarmScheduler.WidgetType.TYPE_FIVE_APPS_WIDGET);
            }

            configManager.setupFetchConfigTimerNoForce(getApplicationContext());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to handle onCreate", ex);
        }
	}

	@SuppressWarnings("unused")
	public void onEvent(ResultEvent result) {
        try {
            // The first result after startup marks DONE and saves the user again.
            if (State.INITIAL.equals(state)) {
                state = State.DONE;
                saveUserInBackground();
            } else if (State.TOS_ACCEPTED.equals(state)) {
                state = State.DONE;
                boolean hasClickThroughApp = tosClickThroughAppId != null;
                EventBus.getDefault().post(new TrayFlag(hasClickThroughApp));
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to handle the ConfigLoaded event", ex);
        }
	}

	@SuppressWarnings("unused")
	public void onEvent(TosState tosState) {
        try {
            // Only ACCEPT_TOS_NO_RELOAD is acted on. Any other action leaves state and preferences
            // unchanged.
            if (TosState.TosAction.ACCEPT_TOS_NO_RELOAD.equals(tosState.state)) {
                acceptTos();

                // Reset the user ID
                APIRequester.getInstance(getApplicationContext());
                // The user ID is cleared before the config refetch below.
                APIRequester.clearAppTapUserID();

                // Must be set before fetchConfigNow, so the ResultEvent from that fetch takes the
                // TrayFlag branch.
                state = State.TOS_ACCEPTED;
                configManager.fetchConfigNow();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to handle the TermsOfService event", ex);
        }
	}
}
