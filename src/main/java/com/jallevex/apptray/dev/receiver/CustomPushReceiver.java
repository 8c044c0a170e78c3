package com.jallevex.apptray.dev.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.activity.BrowserActivity;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.TrayWrapperActivity;
import com.jallevex.apptray.dev.helpers.AlarmScheduler;
import com.jallevex.apptray.dev.model.AppTapTrackingLinkHandler;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.service.AppFirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CustomPushReceiver extends WakefulBroadcastReceiver
{
	private static final String logTag = "CustomPushReceiver";

    /**
     * State to be transferred from the PUSH payload
     */
    public static final class PushPayload
    {
        public String triggerType = null;
        public String appId = null;
        public String clickType = null;
        public String notificationTitle = null;
        public String clickLink = null;
        public String iconLink = null;
        public String imageLink = null;
        public String message = null;

        public String campaignId = null;
        public String creativeId = null;

        /**
         * Constructs an instance from an Android Intent whose extras carry the payload, including an
         * optional Localytics JSON extra with campaign and creative IDs.
         *
         * @param incomingIntent the intent
         */
        public PushPayload(final Intent incomingIntent)
        {
            if (incomingIntent != null && incomingIntent.getExtras() != null)
            {
                final Bundle extras = incomingIntent.getExtras();

                this.message = extras.getString("message");
                
                if (extras.get("ImageLink") != null)
                {
                    this.imageLink = extras.getString("ImageLink");
                }
                
                if (extras.get("IconLink") != null)
                {
                    this.iconLink = extras.getString("IconLink");
                }
                
                if (extras.get("ClickLink") != null)
                {
                    this.clickLink = extras.getString("ClickLink");
                }
                
                if (extras.get("NotificationTitle") != null)
                {
                    this.notificationTitle = extras.getString("NotificationTitle");
                }
    
                if (extras.get("ClickType") != null)
                {
                    this.clickType = extras.getString("ClickType");
                }

                if (extras.get("AppID") != null)
                {
                    this.appId = extras.getString("AppID");
                }

	            this.triggerType = extras.get("TriggerType") != null ?
	                extras.getString("TriggerType") : "apps-detail-on-tap";

	            // Handle localytics payloads too
            	this.campaignId = CustomPushReceiver.getJsonIntAsString(incomingIntent, "ca");
            	this.creativeId = CustomPushReceiver.getJsonIntAsString(incomingIntent, "cr");

            	Log.d(logTag, "Possible Old Localytics JSON extra = " + (incomingIntent.hasExtra("ll") ? incomingIntent.getStringExtra("ll") : "null"));
            	Log.d(logTag, "Possible Old Localytics Payload data: localyticsCampaignID = " + this.campaignId
		            + ", localyticsCreativeID = " + this.creativeId);


	            // An explicit CreativeID extra takes precedence; whitespace runs become single dashes
                if (incomingIntent.hasExtra("CreativeID"))
                {
                    String inCreativeId = StringUtils.trimToNull(incomingIntent.getStringExtra("CreativeID"));
                    Log.d(logTag, "Input Localytics Creative Detected = " + inCreativeId);
                    if (inCreativeId != null)
                    {
                        inCreativeId = StringUtils.replacePattern(inCreativeId, "\\s+", "-");
                        inCreativeId = StringUtils.replacePattern(inCreativeId, "-+", "-");
                        Log.d(logTag, "Converted Localytics Creative To = " + inCreativeId);

                        this.creativeId = inCreativeId;
                    }
                }
            }
        }

        public PushPayload(final Map<String, String> inPayload)
        {
        	this.message = inPayload.get("message");
        	this.imageLink = inPayload.get("ImageLink");
        	this.iconLink = inPayload.get("IconLink");
        	this.clickLink = inPayload.get("ClickLink");
        	this.notificationTitle = inPayload.get("NotificationTitle");
        	this.clickType = inPayload.get("ClickType");
        	this.appId = inPayload.get("AppID");
        	this.triggerType = inPayload.get("TriggerType");

            // Fall back to the alternate field for the message
            if (this.message == null)
            {
                this.message = inPayload.get("NotificationMessage");
            }

            // Set a default for the trigger type if not present
            if (this.triggerType == null)
            {
                this.triggerType = "apps-detail-on-tap";
            }

        }
    }

	// Attempt to extract a positive numeric JSON value from the Localytics JSON if it is present
	public static String getJsonIntAsString(final Intent incomingIntent, final String param)
	{
		final JsonObject localyticsJson = parseLocalyticsJson(incomingIntent);
		if (localyticsJson != null && localyticsJson.has(param))
		{
			final int value = localyticsJson.get(param).getAsInt();
			if (value > 0)
			{
				return Integer.toString(value);
			}
		}
		return null;
	}

	/**
	 * Entry point for testing the recommendation push message.  Tapping it opens the app tray browser.
	 * @param applicationContext the caller
	 */
	public static void sendTestRecommendationPush(final Context applicationContext)
	{
		if (!BuildParams.inst.getTestMode())
		{
			return;
		}

		final Map<String, String> payload = new HashMap<>();

		payload.put("message", "Get daily fresh app recommendations!");
		payload.put("NotificationTitle", "Get More Apps - Daily!");
		payload.put("ImageLink", null);
		payload.put("IconLink", "https://lh3.googleusercontent.com/ADWkPtZVmxbXtytsEOJ2MF3R4NcoErtv7Ffj8-ee_tlaqLvV5lJ9BA6eoD1_qm0rNw=w65");
		payload.put("AppID", null);

		payload.put("ClickLink", "http://api.pushdemo.example/appfinder/services/opt-in/v1" + "?r=" + Math.random() + "&design=blue#NOTRACK:TRUE");
		payload.put("ClickType", "AppTrayBrowser");

		AppFirebaseMessagingService.showNotificationAsync(applicationContext, payload);
	}

	/**
	 * Sends a test commerce push message.
	 * @param applicationContext the caller
	 * @param isRetailMeNot true if it is RetailMeNot, false if it is Bubble Birds
	 * @param isAmazon true if this is an Amazon push
     */
	public static void sendTestOfferPush(final Context applicationContext, final boolean isRetailMeNot, final boolean isAmazon)
	{
		if (!BuildParams.inst.getTestMode())
		{
			return;
		}

		final String pushMessage;
		final String pushTitle;
		final String pushImage;
		final String pushIcon;
		final String pushApp;

		if (!isAmazon)
		{
			pushApp = isRetailMeNot ? "com.whaleshark.retailmenot" : "com.bubble.bubblebirds";
			pushMessage = isRetailMeNot ? "Never pay retail again!" : "The game where birds challenge you!";
			pushTitle = isRetailMeNot ? "Great Shopping Deals on RetailMeNot!" : "Bubble Birds Match";
			pushImage = isRetailMeNot ? "http://s3.api.pushdemo.example/img/cdn-android.pushdemo.example/img/banner/com.whaleshark.retailmenot/20160315_com.whaleshark.retailmenot.jpg?s=700&type=banner" : "http://s3.api.pushdemo.example/img/cdn-android.pushdemo.example/img/banner/com.bandagames.bubblebirdsquest/20160317_com.bandagames.bubblebirdsquest.jpg?s=700&type=banner";
			pushIcon = isRetailMeNot ? "http://s3.api.pushdemo.example/img/cdn-android.pushdemo.example/img/720/com.whaleshark.retailmenot/198655504.png?s=65&type=icon" : "http://s3.api.pushdemo.example/img/cdn-android.pushdemo.example/img/169/com.bandagames.bubblebirdsquest/736660050.png?s=65&type=icon";

		}
		else
		{
			pushApp = "tile.amazon";
			pushMessage = "Checkout today's Amazon deals.";
			pushTitle = "Amazon - Shopping Made Awesome!";
			pushImage = null;
			pushIcon = "https://api.pushdemo.example/impr/img/extern/cdn.offers.example/account/74042/200/1521228087103.jpg";
		}

		final Map<String, String> payload = new HashMap<>();

		payload.put("message", pushMessage);
		payload.put("NotificationTitle", pushTitle);
		if (pushImage != null)
		{
			payload.put("ImageLink", pushImage);
		}
		payload.put("IconLink", pushIcon);
		payload.put("AppID", pushApp);

		final String clickType;
		if (isAmazon)
		{
			payload.put("ClickLink", "https://api.pushdemo.example/link/buy/android/tile.amazon?productType=tile_offer&offerID=zBI9425z_Tww2nnC7vbkGw");
			clickType = "Browser";
		}
		else
		{
			payload.put("ClickLink", "https://play.google.com/store/apps/details?id=" + pushApp);
			clickType = "AppStore";
		}

		payload.put("ClickType", clickType);

		AppFirebaseMessagingService.showNotificationAsync(applicationContext, payload);
	}

	/**
	 * A test push message to start the tray
	 * @param applicationContext the caller's context
	 * @param triggerId the trigger value to use to trigger the tray
     */
	public static void startTrayForTrigger(final Context applicationContext, final String triggerId)
	{
		if (!BuildParams.inst.getTestMode())
		{
			return;
		}

		final Intent triggerIntent = new Intent(applicationContext, TrayServiceLockScreen.class);
		triggerIntent.putExtra("apptray_trigger_id", triggerId);
		triggerIntent.putExtra("prepare_tray", true);

		applicationContext.startService(triggerIntent);
	}

    @Override
    public void onReceive(final Context context, final Intent gcmFirebaseIntent)
    {
        try
        {
	        Log.d(logTag, "onReceive: " + gcmFirebaseIntent);

        	if (gcmFirebaseIntent == null)
        	{
        		Log.e(logTag, "Received intent was null");
        		return;
	        }

            // The payload comes either as a wrapped original intent or as a serialized payload map

	        if (gcmFirebaseIntent.getExtras() == null || gcmFirebaseIntent.getExtras().isEmpty())
	        {
		        // Nothing to handle, just log and quit.
		        Log.e(logTag, "Empty broadcast received");
	        }
	        else if (gcmFirebaseIntent.getExtras().get("originalIntent") != null)
            {
            	// The data is carried in the extras of the wrapped intent
                final Intent localyticsIntent = (Intent)gcmFirebaseIntent.getExtras().get("originalIntent");

	            Log.d(logTag, "Building push message payload, localytics extra json: " + localyticsIntent.getExtras().getString("ll"));
                final PushPayload messagePayload = new PushPayload(localyticsIntent);

                this.handlePushPayload(context, messagePayload);
            }
	        else if (gcmFirebaseIntent.getExtras().get("originalPayload") != null)
            {
                // The data is carried as a serialized map
                final Map<String, String> gcmPayload = (Map<String, String>)gcmFirebaseIntent.getSerializableExtra("originalPayload");
                final PushPayload messagePayload = new PushPayload(gcmPayload);

                this.handlePushPayload(context, messagePayload);
            }
        }
        catch (Throwable e)
        {
            Log.e(logTag, "Failure to process a received intent.  Using default action of launching the app to the home page.", e);

	        final Intent homeIntent = new Intent(context, ExpandedActivity.class);
	        homeIntent.putExtra("ARG_LAND_PAGE", "home");
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(homeIntent);
        }

    }

    /**
     * Launches the action that the push notification's click type asks for
     * @param pushPayload the message payload
     */
    private void handlePushPayload(final Context context, final PushPayload pushPayload)
    {
        if ("AppTrayBrowser".equals(pushPayload.clickType))
        {
            AlarmScheduler.startTrayFromTrigger(context, true);
        }
        else
        {
            final Intent clickIntent;

            if (pushPayload.clickType != null)
            {
                switch (pushPayload.clickType)
                {
                    case "Browser":
                    {
	                    if (pushPayload.clickLink != null && AppTapTrackingLinkHandler.isAppTapLink(pushPayload.clickLink))
	                    {
		                    Log.d(logTag, "Default Browser Type Notification: AppTap Link: Handle internally before browser: " + pushPayload.clickLink
				                    + ", campaignID = " + pushPayload.campaignId
				                    + ", creativeID = " + pushPayload.creativeId);

		                    new ResolveTrackingLinkTask(context, pushPayload.campaignId, pushPayload.creativeId).execute(pushPayload.clickLink);
		                    // This will start a background task, which keeps the broadcast going until it has opened the link
		                    return;
	                    }
	                    else
	                    {
		                    // Not a tracking link, open it directly
		                    final Uri pageUri = Uri.parse(pushPayload.clickLink);
		                    clickIntent = new Intent(Intent.ACTION_VIEW);
		                    clickIntent.setData(pageUri);
	                    }
                    }
                    break;

                    case "AppStore":
                    {
                        // Open the app detail page for the appId in the payload
                        clickIntent = new Intent(context, AppDetailActivity.class);
                        clickIntent.putExtra("APPLICATION_SELECTED", pushPayload.appId);
                        clickIntent.putExtra("APPLICATION_SELECTED_URL", pushPayload.clickLink);
                        clickIntent.putExtra("PROMOTION_PLACEMENT", "push_message");
                    }
                    break;

                    case "AppDiscoveryApp":
                    {
                        // Open the Expanded Activity on the passed-in landing page
                        clickIntent = new Intent(context, ExpandedActivity.class);
                        clickIntent.putExtra("ARG_LAND_PAGE", pushPayload.clickLink);
                    }
                    break;

                    case "AppDiscoveryInAppBrowser":
                    {
                        // Open the passed-in URL in the in-app Browser Activity, marked as coming from a notification
                        clickIntent = new Intent(context, BrowserActivity.class);
                        clickIntent.putExtra("ARG_URL", pushPayload.clickLink);
                        clickIntent.setAction("com.apptap.appfinder.tracfone.localytics.FROM_NOTIFICATION");
                    }
                    break;

                    case "AppDiscoveryTray":
                    {
	                    // Restart the tray wrapper task with the payload's trigger type
	                    clickIntent = Intent.makeRestartActivityTask(new ComponentName(context, TrayWrapperActivity.class));
	                    clickIntent.putExtra("ARG_TRAY_TRIGGER_TYPE", pushPayload.triggerType);
                    }
                    break;

                    case "AppTrayBrowser":
                        return;

                    default:
                    {
                        // Unknown click type: fall back to opening the home page
                        clickIntent = new Intent(context, ExpandedActivity.class);
                        clickIntent.putExtra("ARG_LAND_PAGE", "home");
                    }
                    break;
                }
            }
            else
            {
                Log.w(logTag, "Sending push notification, but no notification type defined.  Defaulting to launching app to home page.");
                clickIntent = new Intent(context, ExpandedActivity.class);
                clickIntent.putExtra("ARG_LAND_PAGE", "home");
            }

            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(clickIntent);
        }
    }

	final class ResolveTrackingLinkTask extends AsyncTask<String, Void, String>
	{

		private Context context;
		private String campaignId;
		private String creativeId;
		// Created while onReceive runs; finished once the link is opened, so the process is kept until then
		private final PendingResult pendingResult = goAsync();

		public ResolveTrackingLinkTask(final Context context, final String campaign, final String creative)
		{
			this.context = context;
			this.campaignId = campaign;
			this.creativeId = creative;
		}

		@Override
		protected String doInBackground(String... links)
		{
			final String clickLink = links[0];

			// Use a placeholder placement to mark the push message if the link has none
			String placement = AppTapTrackingLinkHandler.getPlacementIDFromLink(clickLink);
			if (placement == null)
			{
				placement = "push_message";
			}

			Log.d(logTag, "Determining Campaign Info: localyticsCampaignID = " + this.campaignId
					+ ", localyticsCreativeID = " + this.creativeId);

			placement = AppTapTrackingLinkHandler.addCampaignInfoToPlacement(placement, this.campaignId, this.creativeId);
			final String augmentedMessageLink = AppTapTrackingLinkHandler.addCampaignInfoToLink(clickLink, this.campaignId, this.creativeId);

			// Null callback for now
			final String resolvedLink = AppTapTrackingLinkHandler.processInitialAppTapTrackingLinkHop(augmentedMessageLink, this.context, placement, null);
			// A first hop that fails or does not redirect leaves the browser to open the link itself
			return resolvedLink != null ? resolvedLink : augmentedMessageLink;
		}

		@Override
		protected void onPostExecute(String resolvedLink)
		{
			// Open the resolved link with the default viewer
			final Uri pageUri = Uri.parse(resolvedLink);
			final Intent clickIntent = new Intent(Intent.ACTION_VIEW);
			clickIntent.setData(pageUri);
			clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(clickIntent);
			pendingResult.finish();
		}
	}

	private static JsonObject parseLocalyticsJson(final Intent incomingIntent)
	{
		try
		{
			if (incomingIntent != null && incomingIntent.hasExtra("ll"))
			{
				String jsonText = incomingIntent.getExtras().getString("ll");
				JsonParser parser = new JsonParser();
				return parser.parse(jsonText).getAsJsonObject();
			}
		}
		catch (Exception e)
		{
			// Silently ignore
		}

		return null;
	}
}
