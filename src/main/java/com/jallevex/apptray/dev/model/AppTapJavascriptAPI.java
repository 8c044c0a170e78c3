/*
 * Bridges JavaScript in a WebView to the Android app: each @JavascriptInterface method either
 * answers a query from device or app state (installed packages, network, advertising id,
 * terms-of-service state, time triggers, preferences) or turns a page request into an EventBus
 * event or an intent. Page lifecycle, tab, title, popup, cross-tab and terms-of-service actions
 * are posted on the default EventBus for its subscribers to act on. Closing a view and
 * tracking-link loads go through the container callback instead. Lists and objects reach
 * JavaScript as JSON strings. Installed-package data is returned only when the build allows app
 * data collection and the terms of service are accepted.
 */
package com.jallevex.apptray.dev.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.events.InitEvent;
import com.jallevex.apptray.dev.events.JsMessageEvent;
import com.jallevex.apptray.dev.events.LoadingEvent;
import com.jallevex.apptray.dev.events.MessageEvent;
import com.jallevex.apptray.dev.events.NavigationEvent;
import com.jallevex.apptray.dev.events.PageLoadEvent;
import com.jallevex.apptray.dev.events.RefreshEvent;
import com.jallevex.apptray.dev.events.SubPageEvent;
import com.jallevex.apptray.dev.events.TabEvent;
import com.jallevex.apptray.dev.activity.TosState;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.helpers.NetworkUtils;
import com.jallevex.apptray.dev.model.build.BuildParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class AppTapJavascriptAPI {
	private final static String LOG_TAG = AppTapJavascriptAPI.class.getSimpleName();
	/**
	 * Static, so one handler is shared by every instance; loadTrackingHops creates it on first
	 * use.
	 */
	private static AppTapTrackingLinkHandler trackingLinkHandler;
	/**
	 * Not final: setPlacement can change it, and loadTrackingHops passes the current value to the
	 * tracking handler.
	 */
	private String placement;
	private final AppTapWebViewClient.AppTapWebViewContainerCallbacks callback;
	private final WebView webView;
	private final Context context;

	public AppTapJavascriptAPI(WebView webView, Context context, String placement, AppTapWebViewClient.AppTapWebViewContainerCallbacks callback) {
		this.webView = webView;
		this.context = context;
		this.placement = placement;
		this.callback = callback;
	}

	/**
	 * Example: "  null " trims to "null" and becomes null; "" or blanks also give null; " Home "
	 * gives "Home".
	 */
	private String ensureString(String value) {
		// Trims the value and maps the string "null" coming from JavaScript to null
		value = StringUtils.trimToNull( value );
		if ( "null".equals( value ) ) {
			value = null;
		}
		return value;
	}

	@JavascriptInterface
	public void showSettingsPage(String page) {
		EventBus.getDefault().post(new SubPageEvent(page));
	}

	/**
	 * Launch an app based on the packageName
	 * Return false if it doesn't exist.
	 */
	@JavascriptInterface
	public boolean launchApp(String packageName) {
		// The package manager gives null when the package is not installed or has no launcher
		// entry, which is the false case.
		final Intent appLaunchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (appLaunchIntent == null) {
			return false;
		}
		context.startActivity(appLaunchIntent);
		return true;
	}

	@JavascriptInterface
	public boolean launchIntentExistsForPackage(String packageName) {
		// Same check as launchApp but without starting anything.
		return context.getPackageManager()
				.getLaunchIntentForPackage(packageName) != null;
	}

	/**
	 * Returns a CSV List of all the installed packages
	 * @param context
	 * @param onlyUserApps - true ignores System apps
	 */
	public static String getInstalledAppsForRequest(Context context, boolean onlyUserApps) {
		// Example: packages a.b and c.d give "a.b,c.d"; an empty list, including one from a failed
		// gate, gives "".
		return TextUtils.join(",", getInstalledPackages(context, onlyUserApps));
	}
	
	/**
	 * Returns a List of all the installed packages
	 * @param context
	 * @param onlyUserApps - true ignores System apps
	 */
	public static List<String> getInstalledPackages( Context context, boolean onlyUserApps ) {
		// Both gates return an empty list, so callers cannot tell a blocked request from a device
		// with no matching apps.
		if ( !BuildParams.inst.getAllowAppDataCollection() ) {
			return Collections.<String>emptyList();
		}

		if (!MyApplication.from(context).isTosAccepted()) {
			return Collections.<String>emptyList();
		}

		try {
			List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			String ourPackageName = context.getApplicationContext().getPackageName();
			List<String> appList = new ArrayList<>(apps.size());
			for (ApplicationInfo packageInfo : apps) {
				// A preinstalled app that the user updated carries FLAG_UPDATED_SYSTEM_APP, so it
				// is still treated as a system app.
				boolean isSystemApp = (packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
				boolean isThisApp = ourPackageName.equals(packageInfo.packageName);
				// The host app's own package is skipped whatever onlyUserApps says.
				if ((onlyUserApps && isSystemApp) || isThisApp) {
					continue;
				}

				appList.add(packageInfo.packageName);
			}
			return appList;
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occurred during install application processing.", ex);
			return Collections.<String>emptyList();
		}
	}
	
	@JavascriptInterface
	public String getInstalledApps(boolean onlyUserApps) {
		// Example: a.b and c.d give ["a.b","c.d"]; no packages give "[]".
		JSONArray jsonArray = new JSONArray();
		List<String> apps = getInstalledPackages(context, onlyUserApps);

		for(String app: apps) {
			jsonArray.put(app);
		}
		
		return jsonArray.toString();
	}

	@JavascriptInterface
	public String getPreferredCategories() {
		APIRequester.getInstance(context);
		String[] preferredCategories = APIRequester.getPreferredCategories();

		JSONArray jsonArray = new JSONArray();
		for( String category: preferredCategories) {
			jsonArray.put(category);
		}

		return jsonArray.toString();
	}

	@JavascriptInterface
	public boolean isCurrentNetworkConnection(boolean checkedOnlyWifi, String ignored1, String ignored2) {
		// The two string arguments are not read; only the boolean decides between a Wi-Fi check
		// and any connection.
		return checkedOnlyWifi ? NetworkUtils.isOnWifi(context) : NetworkUtils.isNetworkAvailable(context);
	}

	@JavascriptInterface
	public void pageLoadInitiated(boolean initiated, String error) {
		EventBus.getDefault().post(new InitEvent(initiated, error));
	}

	@JavascriptInterface
	public void startingPageLoad() {
		EventBus.getDefault().post(new RefreshEvent());
	}

	@JavascriptInterface
	public void pageLoadedResponse(boolean success, String rawPageName, String rawSubPageName) {
		// The page name is only trimmed, so a literal "null" stays a name here, while the sub-page
		// goes through ensureString and turns into null.
		String pageName = StringUtils.trimToNull( rawPageName );
		String subPageName = ensureString( rawSubPageName );

		EventBus.getDefault().post(new PageLoadEvent(success, pageName, subPageName));
	}

	/**
	 * @param pageName The target page name to send the message.
	 * @param subPageName The target sub-page name to send the message.
	 * @param jsCrossMessageEvent The event to post.
	 */
	@JavascriptInterface
	public void sendCrossTabMessage(String pageName, String subPageName, String jsCrossMessageEvent) {
		// The event carries the sending WebView along with the target page, sub-page and the raw
		// message string.
		EventBus.getDefault().post(new JsMessageEvent(webView, pageName, subPageName, jsCrossMessageEvent));
	}

	// No-op implementations -----------------------------------------------
	@JavascriptInterface
	public void tagScreen(String screenName) {
	}

	/**
	 * Overloads differ by argument count; both shorter forms fill the missing fields with null and
	 * end in the five-argument version, which does nothing.
	 */
	@JavascriptInterface
	public void tagEvent(String action) {
		tagEvent(action, null, null, null, null);
	}

	@JavascriptInterface
	public void tagEvent(String action, String category, String label) {
		tagEvent(action, category, label, null, null);
	}

	@JavascriptInterface
	public void tagEvent(String action, String category, String label, String value, String code) {
	}
	// ---------------------------------------------

	@JavascriptInterface
	public void acceptTermsOfServiceNoReload() {
		// Each terms-of-service method only posts a TosState with its own action; the subscriber
		// decides what accepting, reloading, closing or going to the store does.
		EventBus.getDefault().post(new TosState(TosState.TosAction.ACCEPT_TOS_NO_RELOAD));
	}

	@JavascriptInterface
	public void reloadAppAfterTOSAccept() {
		EventBus.getDefault().post(new TosState(TosState.TosAction.RELOAD_AFTER_TOS_ACCEPT));
	}

	@JavascriptInterface
	public void closeAppFinderForTOSDeny() {
		EventBus.getDefault().post(new TosState(TosState.TosAction.CLOSE_APP_TOS_DENY));
	}

	@JavascriptInterface
	public void gotoAppStoreForTOSAcceptApp() {
		EventBus.getDefault().post(new TosState(TosState.TosAction.RELOAD_AFTER_TOS_ACCEPT_GOTO_APPSTORE));
	}

	@JavascriptInterface
	public boolean hasAcceptedTermsOfService(){
		return MyApplication.from(context).isTosAccepted();
	}

	@JavascriptInterface
	public String getTOSAcceptClickThroughAppID() {
		// Returned as stored, so JavaScript receives null if the field was never set.
		return MyApplication.from(context).tosClickThroughAppId;
	}

	@JavascriptInterface
	public String getAndroidAdvertisingId()
	{
		APIRequester apiRequester = APIRequester.getInstance(context);
		// With no advertising info available, JavaScript gets null rather than an id.
		AdvertisingIdClient.Info androidAdvertisingIdInfo = apiRequester.getAndroidAdIdInfo();
		if ( androidAdvertisingIdInfo == null )
		{
			return null;
		}
		return androidAdvertisingIdInfo.getId();
	}

	@JavascriptInterface
	public boolean getAdIdLimitTrackingEnabled()
	{
		APIRequester apiRequester = APIRequester.getInstance(context);
		AdvertisingIdClient.Info androidAdvertisingIdInfo = apiRequester.getAndroidAdIdInfo();
		if ( androidAdvertisingIdInfo == null )
		{
			// Missing advertising info is reported as limit-tracking off.
			return false;
		}
		return androidAdvertisingIdInfo.isLimitAdTrackingEnabled();
	}

	@JavascriptInterface
	public boolean closeCurrentView()
	{
		// Without a container callback the request cannot be handled and false is returned.
		if ( callback == null )
		{
			return false;
		}
		return callback.closeCurrentView();
	}

	@JavascriptInterface
	public int getAppVersionCode() {
		return 202;
	}

	@JavascriptInterface
	public String getAppVersionName() {
		return "1.9.1.9";
	}

	/**
	 * Returns the current tray recommendations JSON from APIRequester.
	 */
	@JavascriptInterface
	public String getTrayRecommendationsJson() {
		APIRequester apiRequester = APIRequester.getInstance(context);
		return apiRequester.getCurrentTrayRecommendationsJson();
	}

	/**
	 * Returns the time triggers from TrayServiceLockScreen.  The list of Triggers may be filtered
	 * by whether each Trigger is currently enabled.
	 * @param onlyEnabled - if true will filter to only return Triggers that are currently enabled.
	 * @return JSON encoded array of triggers.
	 */
	@JavascriptInterface
	public String getTriggers(boolean onlyEnabled) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// When onlyEnabled is true the loop below still drops disabled triggers, so the result
		// holds only enabled ones whatever the list from getTimeTriggers contains.
		List<TrayServiceLockScreen.Trigger> triggers = TrayServiceLockScreen.getTimeTriggers(context,sharedPreferences, false, !onlyEnabled);

		JsonArray jsonArray = new JsonArray();

		for(TrayServiceLockScreen.Trigger trigger: triggers) {
			if ( ! onlyEnabled || trigger.enabled ) {
				JsonObject jsonObj = new JsonObject();
				// Example element: {"triggerId":…,"enabled":true,"nextInstance":<epoch
				// millis>,"time":"…"} built from the trigger's own getters.
				jsonObj.addProperty("triggerId", trigger.triggerId);
				jsonObj.addProperty("enabled", trigger.enabled);
				jsonObj.addProperty("nextInstance", trigger.getNextTimeMillis());
				jsonObj.addProperty("time",trigger.getTimeString());
				jsonArray.add(jsonObj);
			}
		}

		return jsonArray.toString();
	}

	@JavascriptInterface
	public void setTimeTriggerOptStatus( String opted ) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Three states: null or the text "null" pass null; otherwise Boolean.valueOf gives true
		// only for "true" in any case, so "yes" or "1" store false.
		Boolean optBoolean = ( opted != null && !"null".equals( opted ) ? Boolean.valueOf( opted ) : null );
		AppPreferences.setTimeTriggerOptStatus( sharedPreferences, optBoolean );
	}

	@JavascriptInterface
	public String getTimeTriggerOptStatus() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean optBoolean = AppPreferences.getTimeTriggerOptStatus( sharedPreferences );
		if ( optBoolean == null ) {
			// The text "null" mirrors what setTimeTriggerOptStatus accepts, so the value
			// round-trips between the two methods.
			return "null";
		}
		return optBoolean.toString();
	}

	@JavascriptInterface
	public void setProfileAttribute(String attributeName, String attributeValue) {
		// no-op
	}

	@JavascriptInterface
	public void setTab( String pageName ) {
		// A tab change without a sub-page posts a TabEvent with a null sub-page.
		setTab( pageName, null );
	}

	@JavascriptInterface
	public void setTab( String pageName, String subPageName ) {
		EventBus.getDefault().post( new TabEvent( pageName, subPageName ) );
	}

	@JavascriptInterface
	public void setPageTitle(String pageName, String subPageName, String pageTitle) {
		EventBus.getDefault().post( new NavigationEvent( pageName, subPageName, pageTitle ) );
	}

	@JavascriptInterface
	public void showFullScreenPopup(String messageJs) {
		EventBus.getDefault().post(new MessageEvent( messageJs ) );
	}

	@JavascriptInterface
	public boolean isDebugBuild() {
		return false;
	}

	@JavascriptInterface
	public boolean loadExternalBrowser(String url) {
		// Uri.parse does not validate, so a bad URL usually fails only at startActivity, for
		// example when no app handles the intent, and then false is returned.
		try {
			Uri webpage = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			// NEW_TASK lets the view intent start from a context that is not an Activity.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity(intent);
			return true;
		} catch(Exception e) {
			Log.e(LOG_TAG, "Unable to launch external browser with URL: "+url, e);
		}

		return false;
	}

	@JavascriptInterface
	public boolean loadTrackingHops(String url, String pixel)
	{
		// Posted before the try, so the loading event goes out even when the method then returns
		// false; this method never posts a matching false.
		EventBus.getDefault().post( new LoadingEvent(true) );
		try
		{
			if ( trackingLinkHandler == null ) {
				trackingLinkHandler = new AppTapTrackingLinkHandler();
			}

			Uri trackingLink = Uri.parse( url );
			// Returns true once the background load is handed off, not when the tracking hops
			// finish.
			trackingLinkHandler.loadTrackingLinkInBackground( context, trackingLink, pixel, placement, callback);
			return true;
		}
		catch (Exception e)
		{
			Log.e( LOG_TAG, "Unable to follow tracking hops for ["+pixel+"] with URL: "+url, e );
		}

		return false;
	}

	/**
	 * Only later loadTrackingHops calls see the new placement.
	 */
	public void setPlacement(String placement) {
		this.placement = placement;
	}

}
