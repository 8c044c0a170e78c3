package com.jallevex.apptray.dev.model;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.helpers.WebViewConfigurator;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.widget.WidgetService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the WebView container callbacks so it can pass itself to checkAndHandleMarketLink,
 * which reads targetAppID from it and forwards onAppStoreLoaded to the caller's callback.
 */
public class AppTapTrackingLinkHandler implements AppTapWebViewClient.AppTapWebViewContainerCallbacks {

    private static final String LOG_TAG = "ATTrackingLinkHandler";
    
    /**
     * Time allowed for each hop; every URL the WebView reports restarts this window, so the whole
     * chain can take longer than 4 seconds.
     */
    private static final long LOAD_TIMEOUT_MS = 4000;
    private static final int MSG_ID_LOAD_TIMED_OUT = 1;

    /**
     * One recorded redirect step. tsStop stays 0 until the next hop is added or the hop is marked
     * last; the report treats a value below 1 as still open.
     */
    class TrackingLinkHop {
        String url;
        long tsStart, tsStop;

        private TrackingLinkHop() {}
    }

    /**
     * Set by loadTrackingLinkInBackground; while null, a queued timeout does nothing.
     */
    private Context context = null;

    /**
     * Created lazily on the main thread for the first non-store hop and reused by later runs. It
     * is destroyed and set back to null when its render process dies, so the next run recreates
     * it.
     */
    private WebView trackingWebView = null;
    private AppTapWebViewClient.AppTapWebViewContainerCallbacks callback = null;

    // Reporting purposes
    private String apptapCampaignID;
    /**
     * Both IDs are reset at the start of each run and filled from the first hop's response headers
     * on the background thread. The report reads them later; they stay null when that response was
     * not a 301/302.
     */
    private String apptapClickID;
    /**
     * Null until the first run starts, and replaced with a new list on every run.
     */
    private List<TrackingLinkHop> trackedHops;

    /**
     * Bound to the main looper so the timeout runs on the UI thread, where the WebView may be
     * stopped and activities started.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_ID_LOAD_TIMED_OUT) {
                // Without a target app or a started run there is nothing to fall back to, so a
                // stray timeout is ignored.
                if (targetAppID != null && context != null) {
                    if (trackingWebView != null) {
                        trackingWebView.stopLoading();
                    }
                    String linkURI = "market://details?id=" + targetAppID;
                    // The link is built from targetAppID, so no override is needed. The caller's
                    // callback is passed directly, so the store-load notice goes straight to it.
                    checkAndHandleMarketLink(context, linkURI, callback);
                    // The last recorded hop usually has tsStop 0, so the report uses the current
                    // time as its end.
                    sendTrackingReportToServer(true);                    
                }
            }
        }
    };
    /**
     * Read through a cast by the static checkAndHandleMarketLink to force the final store link to
     * this app ID.
     */
    private String targetAppID = null;

    private String placement = null;

    public AppTapTrackingLinkHandler() {
    }

    /**
     * Cached for the process once a Context is available; built strings are only stored on the
     * path that has one.
     */
    private static String appUserAgent = null;
    public static String buildUserAgentString(Context context) {
        // Format: (DefaultUserAgent) AppName/Version-Mode-Flavor (width x height)
        if (appUserAgent == null) {
            String flavor = BuildParams.inst.getTestMode() ? "test" : "release";
            // With no Context, a shorter fallback string is built on each call and not cached, so
            // a later call with a Context can still build and keep the full agent.
            if (context == null) {
                return String.format("Mozilla/5.0 (Linux; Android %s; %s) AppFinder %s%s-%s",
                        Build.VERSION.RELEASE,
                        Build.MODEL,
                        "1.9.1.9",
                        flavor,
                        "trac");

            } else {
                String defaultUserAgent = WebSettings.getDefaultUserAgent(context);

                DisplayMetrics dm = WidgetService.getDisplayMetrics(context);

                String appName = context.getResources().getString(R.string.app_name);
                // For example, in release mode on a 1080x1920 display the result is the WebView
                // default agent followed by "AppName/<version>-release-trac (1080x1920)".
                appUserAgent =
                    String.format("%s %s/%s-%s-%s (%dx%d)",
                            defaultUserAgent,
                            appName,
                            "1.9.1.9",
                            flavor,
                            "trac",
                            dm.widthPixels,
                            dm.heightPixels);
            }
        }

        return appUserAgent;

    }
    
    /**
     * Example: placement "home", campaign "c1" and click "k9" give "home-c1-k9". With both IDs
     * null the placement comes back unchanged, and a null placement gives null.
     */
    public static String addCampaignInfoToPlacement(String placementID, String campaignID, String clickID) {
        if (placementID == null) {
            return null;
        }
        String retVal = placementID;
        String infoCode = createCampaignInfoTag(campaignID, clickID);
        if (infoCode != null) {
            retVal = retVal + "-" + infoCode;
        } 
        return retVal;
    }

    public static String addCampaignInfoToLink(String linkURI, String campaignID, String clickID) {
        if (linkURI == null) {
            return null;
        }

        /** Already have track param */
        if (linkURI.contains("reachext_cmp_id")) {
            // Any occurrence of the parameter name anywhere in the string counts, so the link is
            // left as it is.
            return linkURI;
        }

        String retVal = linkURI;

        String infoCode = createCampaignInfoTag(campaignID, clickID);
        if (infoCode == null) {
            return linkURI;
        }

        retVal = retVal + (retVal.contains("?") ? "&" : "?");
        retVal = retVal + "reachext_cmp_id=" + infoCode;

        return retVal;
    }

    /**
     * Both IDs give "campaign-click", a single ID gives that ID alone, and neither gives null,
     * which callers treat as "add no tag".
     */
    private static String createCampaignInfoTag(String campaignID, String clickID) {
        if (campaignID != null && clickID != null) {
            return campaignID + "-" + clickID;
        }

        if (campaignID != null) {
            return campaignID;
        } else if (clickID != null) {
            return clickID;
        } else {
            return null;
        }
    }

    /**
     *
     * @param linkURI
     * @return true if the link is a market link and the market app was launched for it
     */
    public static boolean checkAndHandleMarketLink(Context context, String linkURI, AppTapWebViewClient.AppTapWebViewContainerCallbacks callback) {

        Uri linkURIParsed = Uri.parse(linkURI);
        boolean directMarketLink = isDirectMarketLink(linkURIParsed);
        boolean linkToMarketForApp = isWebMarketLink(linkURIParsed);
        if ( directMarketLink || linkToMarketForApp ) {
            String linkAppID = Uri.parse(linkURI).getQueryParameter("id");

            /**
             * If the app ID of the final link does not match the locally supplied
             * target, the local value is used so that the right app is opened.
             */
            boolean doOverride = false;
            String originalTargetAppID = null;
            // Only a tracking-handler callback supplies a target. A null or other callback never
            // overrides, so the link's own app ID is used.
            if (callback instanceof AppTapTrackingLinkHandler) {
                originalTargetAppID = ((AppTapTrackingLinkHandler)callback).targetAppID;

                if (originalTargetAppID != null) {
                    if (!originalTargetAppID.equals(linkAppID)) {
                        doOverride = true;

                        Log.w(LOG_TAG, "---->Final appstore hop (" + linkAppID +
                                ") does not match the target (" + originalTargetAppID +
                                "); creating appstore link using target app ID.");
                    }
                }
            }

            if (doOverride) {
                linkURIParsed = Uri.parse("market://details?id=" + originalTargetAppID);
            }

            Intent intent = findAndroidMarketToHandleIntent(null, linkURIParsed, context.getPackageManager());
            try {
                Log.v(LOG_TAG, "Launching market app for intent: " + String.valueOf(intent));
                // Required when the Context is not an Activity, for example the application
                // context, or startActivity fails.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
                if (callback != null) {
                    callback.onAppStoreLoaded();
                }
                return true;
            } catch (ActivityNotFoundException ex) {
                if (directMarketLink) {
                    Log.e(LOG_TAG, "Unable to start activity using market:// link - " +
                            "switching to play.google link: " + linkURI);
                    linkURI = linkURI.replace("market://details",
                                    String.format("http://%s/%s", "play.google.com", "store/apps/details"));
                    return checkAndHandleMarketLink(context, linkURI, callback);
                }
            } catch (Exception ex) {
                // Any other launch failure is logged and falls through to false.
                Log.e(LOG_TAG, "Unable to start activity for URL: " + linkURI, ex);
            }
        }

        return false;
    }

    /**
     * Tri-state cache: null means not searched yet, and true or false holds the search result for
     * the rest of the process.
     */
    private static Boolean foundMarketApp;
    private static String marketAppPackage;
    /**
     * When a system store app was found and still resolves market links, its own launch intent is
     * retargeted with VIEW and the given data, so the link opens in that package rather than a
     * chooser. Otherwise inIntent is used, or a plain VIEW intent when that is null.
     */
    private static Intent findAndroidMarketToHandleIntent(Intent inIntent, Uri data, PackageManager manager) {
        if (foundMarketApp == null) {
            findMarketApp(manager);
        }

        Intent intent = inIntent;
        if (foundMarketApp) {
            List<ResolveInfo> activities = manager.queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.test")), 0);
            for (ResolveInfo each : activities) {
                if (each.activityInfo.packageName.equals(marketAppPackage)) {
                    intent = manager.getLaunchIntentForPackage(marketAppPackage);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(data);
                    Log.v(LOG_TAG, "Changed intent to: " + String.valueOf(intent));
                    return intent;
                }
            }
        }

        // Intent from a market:// scheme URI
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, data);
        }
        return intent;
    }

    /**
     * Synchronized with a recheck so concurrent first calls search only once. The first handler
     * that is a system or updated system app wins.
     */
    private static synchronized void findMarketApp(PackageManager manager) {
        if (foundMarketApp != null) {
            return;
        }

        try {
            List<ResolveInfo> activities = manager.queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.test")), 0);
            for (ResolveInfo each : activities) {

                boolean isSystem = (each.activityInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
                if (isSystem) {
                    Log.v(LOG_TAG, "Found Android Market App: " + each.activityInfo.packageName);
                    foundMarketApp = true;
                    marketAppPackage = each.activityInfo.packageName;
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("AppTapWebViewClient", "Unable to find Android Market App", e);
        }

        // No system handler, or a failed query, is cached as false, so later calls skip the
        // package-specific intent.
        foundMarketApp = false;
        marketAppPackage = null;
    }

    /**
     * Returns an empty, unmodifiable map until the terms of service are accepted; otherwise a new
     * mutable map of device, user and app identifiers.
     */
    public static Map<String, String> getExtraHeaders(Context context, String placementID) {

        if (!MyApplication.from(context).isTosAccepted()) {
            return Collections.emptyMap();
        }

        Map<String, String> extraHeaders = new HashMap<>();

        extraHeaders.put("AppTap-PubID", APIRequester.getPublisherID());
        extraHeaders.put("AppTap-SiteID", APIRequester.getSiteID());
        // Placement is the only header left out when null; the others are added whatever their
        // values.
        if (placementID != null) { extraHeaders.put("AppTap-Placement", placementID); }
        extraHeaders.put("AppTap-UID", APIRequester.getAppTapUserID());
        extraHeaders.put("AppTap-PUID", APIRequester.getAppManagedUserID());
        extraHeaders.put("AppTap-DID.AA", APIRequester.getAndroidAdID());
        extraHeaders.put("AppTap-CC", APIRequester.getCountryCode(context));
        extraHeaders.put("AppTap-Lang", APIRequester.getLanguageCode(context));
        extraHeaders.put("AppTap-CTZ", APIRequester.getTimezoneInfo());

        if (APIRequester.isFirebaseTokenFetchedAndValid()) {
            extraHeaders.put("AppTap-DID.FT", APIRequester.getFirebaseToken());
        }

        extraHeaders.put("AppTap-App-AppID", "com.apptap.appfinder.tracfone");
        extraHeaders.put("AppTap-App-Version", "1.9.1.9");
        extraHeaders.put("AppTap-App-Debug", "false");
        extraHeaders.put("AppTap-App-Test", String.valueOf(BuildParams.inst.getTestMode()));

        extraHeaders.put("AppTap-Build-Model", Build.MODEL);
        extraHeaders.put("AppTap-Build-Device", Build.DEVICE);
        extraHeaders.put("AppTap-Build-Manufacturer", Build.MANUFACTURER);
        extraHeaders.put("AppTap-Build-Brand", Build.BRAND);

        // Telephony values sit in their own try block, so a failure there keeps the headers
        // already added, and any telephony headers set before the failure.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            extraHeaders.put("AppTap-Phone-Type", getPhoneTypeString(tm));
            extraHeaders.put("AppTap-Network-Operator-Name", tm.getNetworkOperatorName());
            extraHeaders.put("AppTap-Network-Operator", tm.getNetworkOperator());
            extraHeaders.put("AppTap-Network-Country-Code", tm.getNetworkCountryIso());
            extraHeaders.put("AppTap-SIM-Operator", tm.getSimOperator());
            extraHeaders.put("AppTap-SIM-Operator-Name", tm.getSimOperatorName());
            extraHeaders.put("AppTap-SIM-Country-Code", tm.getSimCountryIso());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to get Telephony information", ex);
        }

        return extraHeaders;
    }



    /**
     * Phone types other than the four listed map to "unknown".
     */
    private static String getPhoneTypeString(TelephonyManager tm) {
        String retVal = "unknown";
        switch(tm.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE: retVal = "NONE"; break;
            case TelephonyManager.PHONE_TYPE_CDMA: retVal = "CDMA"; break;
            case TelephonyManager.PHONE_TYPE_GSM: retVal = "GSM"; break;
            case TelephonyManager.PHONE_TYPE_SIP: retVal = "SIP"; break;
        }

        return retVal;
    }

    /**
     * placementID wins over reachext_placement, and blank values count as absent. Example:
     * "?placementID=%20&reachext_placement=home" decodes the first to a space, trims it to null,
     * and returns "home".
     */
    public static String getPlacementIDFromLink(String linkURI) {
        String retVal = null;
        Uri urlCheck = Uri.parse(linkURI);
        if (urlCheck.getQueryParameter("placementID") != null) {
            retVal = StringUtils.trimToNull(urlCheck.getQueryParameter("placementID"));
        }

        /** Not found, check for different placement */
        if (retVal == null && urlCheck.getQueryParameter("reachext_placement") != null) {
            retVal = StringUtils.trimToNull(urlCheck.getQueryParameter("reachext_placement"));
        }

        return retVal;
    }

    /**
     * Keeps identifying headers off third-party hosts that the WebView visits during redirects.
     */
    public static Map<String, String> getExtraHeadersForUrl(Context context, String url, String placement) {
        /** Extra headers are only sent to AppTap links */
        if (!isAppTapLink(url)) {
            return Collections.emptyMap();
        }

        return getExtraHeaders(context, placement);
    }

    /**
     * Three checks in order: the development host and port (only when enabled), the configured
     * server authority (case-insensitive), then apptap.com or any subdomain of it.
     */
    public static boolean isAppTapLink(String url) {
        Uri uri = Uri.parse(url);

        if (BuildParams.inst.getUseDevelopmentMachine()) {
            // Compared as "host:port"; a URL without an explicit port yields port -1, so it
            // matches only if the configured value ends in ":-1".
            String uriHost = String.format("%s:%s", uri.getHost(), uri.getPort());
            if (uriHost.equals(BuildParams.inst.getAppTapDevelopmentHost())) {
                return true;
            }
        }


        if (BuildParams.inst.getAppTapServerHost().equalsIgnoreCase(uri.getAuthority())) {
            return true;
        }

        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(java.util.Locale.US);
        // The leading dot means a host that only ends in the same letters, without being a
        // subdomain, does not match.
        return host.equals("apptap.com") || host.endsWith(".apptap.com");
    }

    /**
     * Will extract infomatin from the URL
     * @param url
     * @param context
     * @param placement
     * @return Second HOP or null if raised exception
     */
    public static String processInitialAppTapTrackingLinkHop(String url, Context context, String placement,
                                                              AppTapTrackingLinkHandler handlerToInject) {

        // Headers are added without a host check here; the caller only passes links that passed
        // isAppTapLink.
        Map<String, String> extraHeaders = getExtraHeaders(context, placement);

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> eachExtra : extraHeaders.entrySet()) {
                urlConnection.setRequestProperty(eachExtra.getKey(), eachExtra.getValue());
            }
            urlConnection.setRequestProperty("User-Agent", buildUserAgentString(context));
            // Redirects are not followed, so the 301/302 response itself, with its Location and
            // campaign headers, can be read.
            urlConnection.setInstanceFollowRedirects(false);

            // Sends the request. A 4xx or 5xx status makes this throw, which is caught below and
            // returns null.
            urlConnection.getInputStream();

            String retVal = null;
            int responseCode = urlConnection.getResponseCode();
            // Only 301 and 302 give a next hop. A 200 or any other non-error code returns null,
            // and the caller then falls back to the target's market link.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                retVal = urlConnection.getHeaderField("Location");

                if (handlerToInject != null) {
                    // Written on the background thread before onPostExecute runs, then read by
                    // sendTrackingReportToServer.
                    handlerToInject.apptapCampaignID = urlConnection.getHeaderField("AppTap-CampaignID");
                    handlerToInject.apptapClickID = urlConnection.getHeaderField("AppTap-ClickID");
                }
            }
            return retVal;

        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception making AppTap fetch", ex);
        } finally {
            if (urlConnection != null) {
                // Runs on both the return path and the exception path.
                urlConnection.disconnect();
            }
        }

        // Reached only after an exception.
        return null;
    }

    /**
     * Call on the main thread: the AsyncTask's onPostExecute and the timeout Handler both touch
     * the WebView. Calling again resets the per-run state, and the shared WebView is reused.
     */
    public void loadTrackingLinkInBackground(final Context context,
                                             Uri linkURIParsed,
                                             final String targetAppID,
                                             final String placement,
                                             AppTapWebViewClient.AppTapWebViewContainerCallbacks callback) {

        Log.d(LOG_TAG, "Starting Tracking: " + linkURIParsed.toString());

        // Per-run state read by the WebView client, the timeout and the report; all of it is reset
        // here before the background task starts.
        this.context = context;
        this.callback = callback;
        this.targetAppID = targetAppID;
        this.placement = placement;
        this.apptapCampaignID = null;
        this.apptapClickID = null;
        this.trackedHops = new ArrayList<>();
        // A timeout still queued from a previous run must not fire during this one.
        handler.removeMessages(MSG_ID_LOAD_TIMED_OUT);

        /** Market links are replaced by the AppTap buy link of the target app */
        if (isDirectMarketLink(linkURIParsed) || isWebMarketLink(linkURIParsed)) {
            linkURIParsed = Uri.parse(String.format("%s/link/buy/android/%s",
                    BuildParams.inst.getAppTapBaseURL(false),
                    targetAppID));
        }

        final Uri linkURIParsedFinal = linkURIParsed;


        /** The first hop is fetched off the main thread */
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                // The single argument is the link string passed to execute.
                String linkURI = params[0];

                // Only the service's own links are recorded and fetched here. Other links pass
                // through unchanged and are recorded as the first hop in onPostExecute.
                if (AppTapTrackingLinkHandler.isAppTapLink(linkURI)) {
                    addHopInfo(linkURI, false);

                    /** The following can take pretty long */
                    return processInitialAppTapTrackingLinkHop(linkURI, AppTapTrackingLinkHandler.this.context,
                            AppTapTrackingLinkHandler.this.placement, AppTapTrackingLinkHandler.this);

                }
                return linkURI;
            }

            @Override
            protected void onPostExecute(String result) {

                /** We failed to get the hop link */
                if (result == null) {
                    // A null result means the fetch failed or returned no redirect. This run sends
                    // no tracking report, and passing this handler means its target ID matches the
                    // link, so no override happens.
                    String market = "market://details?id=" + AppTapTrackingLinkHandler.this.targetAppID;
                    AppTapTrackingLinkHandler.checkAndHandleMarketLink(context, market, AppTapTrackingLinkHandler.this);
                    /** onAppStoreLoaded is invoked from the checkAndHandleMarket* method */
                    return;
                }

                String afterHash = StringUtils.trimToEmpty(StringUtils.substringAfter(result, "#"));
                // apptap_dest value
                if (afterHash.contains("apptap_dest=")) {
                    String launchDest = StringUtils.substringAfterLast(afterHash, "apptap_dest=");
                    launchDest = StringUtils.substringBefore(launchDest, "&");

                    WebPageUtil.LaunchTarget launchTarget = WebPageUtil.LaunchTarget.fromTarget(launchDest);
                    // When fromTarget yields null, the URL goes on to the store check as if no
                    // destination were given.
                    if (launchTarget != null) {
                        WebPageUtil.launchURL(context, Uri.parse(result), placement, launchTarget);
                        onAppStoreLoaded();
                        return;
                    }
                }

                // A first hop that is already a store link is launched without a WebView, and no
                // report is sent.
                if (checkAndHandleMarketLink(context, result, AppTapTrackingLinkHandler.this)) {
                    return;
                }

                if (trackingWebView == null) {
                    createTrackingWebView(context);
                }

                /**
                 * If the redirects do not reach a market link in time, the timeout
                 * handler falls back to the market link of the target app.
                 */
                handler.sendEmptyMessageDelayed(MSG_ID_LOAD_TIMED_OUT, LOAD_TIMEOUT_MS);

                // For non-service links this is the first recorded hop. For service links it
                // closes the timing of the fetched hop.
                addHopInfo(result, false);
                // Extra headers are only attached when the hop is on an AppTap host. If no WebView
                // could be created, the timeout above opens the target's market link.
                if (trackingWebView != null) {
                    trackingWebView.loadUrl(result, getExtraHeadersForUrl(context, result, placement));
                }
            }
        }.execute(linkURIParsedFinal.toString());
    }

    /**
     * Closes the previous hop at the current time and opens a new one. Example: hops added at 100
     * and 350 give the first hop 100 to 350, while the second stays open (tsStop 0) unless lastHop
     * sets its stop equal to its start.
     */
    private void addHopInfo(String url, boolean lastHop) {
        if (trackedHops.size() > 0) {
            trackedHops.get(trackedHops.size() - 1).tsStop = System.currentTimeMillis();
        }
        TrackingLinkHop newHop = new TrackingLinkHop();
        newHop.url = url;
        newHop.tsStart = System.currentTimeMillis();

        if (lastHop) {
            newHop.tsStop = newHop.tsStart;
        }

        trackedHops.add(newHop);
    }

    /**
     * On failure it only logs. If the constructor threw, trackingWebView stays null and the queued
     * timeout later opens the target's market link.
     */
    private void createTrackingWebView(Context context) {
        try {
            trackingWebView = new WebView(context);

            WebViewConfigurator.configureWebView(context, placement, trackingWebView, new WebViewClient() {

                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    try {
                        // The detail object is only available on API 26 and above.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                            Log.d(LOG_TAG, "onRenderProcessGone(): Version 26 (8.0) or higher. Did crash = " + detail.didCrash());
                        }

                        if (trackingWebView != null) {
                            ViewParent parent = trackingWebView.getParent();
                            if (parent != null && parent instanceof ViewGroup) {
                                ((ViewGroup)parent).removeView(trackingWebView);
                            }
                            trackingWebView.destroy();
                            trackingWebView = null;
                        }

                    } catch (Throwable t) {
                        /** We de not want to crash here */
                        Log.e(LOG_TAG, "Error during the onRenderProcessGone() processing.", t);
                    }
                    return true; // The app continues executing.
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation the WebView reports is checked. A store link launches the
                    // store app and becomes the final, zero-length hop, and the timeout is
                    // cancelled. Any other URL becomes an open hop with a fresh timeout.
                    boolean isExternal = AppTapTrackingLinkHandler.checkAndHandleMarketLink(
                            view.getContext(), url, AppTapTrackingLinkHandler.this);
                    addHopInfo(url, isExternal);

                    // Cleared before rearming so only one timeout is pending at a time.
                    handler.removeMessages(MSG_ID_LOAD_TIMED_OUT);
                    if (!isExternal) {
                        /** Restart the load timeout for the next hop */
                        handler.sendEmptyMessageDelayed(MSG_ID_LOAD_TIMED_OUT, LOAD_TIMEOUT_MS);
                    }

                    if (isExternal) {
                        // Reported with lastHop false, while the timeout path passes true. The
                        // final hop's stop equals its start, so the total ends at this moment.
                        sendTrackingReportToServer(false);
                    }

                    // True stops the WebView from loading the store URL itself; false lets it
                    // continue to the next redirect.
                    return isExternal;
                }
            }, callback, null);

            // Each redirect is requested from the network rather than served from cache.
            trackingWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        } catch (Throwable t) {
            /** Unable to create the tracking webview component - should not crash so will log */
            Log.e(LOG_TAG, "Exception during creation of the tracking webview component.", t);
        }
    }

    @Override
    public void onAppStoreLoaded() {
        // Nothing is forwarded when the caller gave no callback.
        if (callback != null) {
            Log.d(LOG_TAG, "onAppStoreLoaded: " + targetAppID);
            callback.onAppStoreLoaded();
        }
    }

    /**
     * Does nothing and reports false.
     */
    @Override
    public boolean closeCurrentView() {
        // Do nothing
        return false;
    }

    // HELPERS

    private static boolean isDirectMarketLink(Uri linkURIParsed) {
        // Scheme match is case-sensitive.
        return "market".equals(linkURIParsed.getScheme());
    }

    private static boolean isWebMarketLink(Uri linkURIParsed) {
        return "play.google.com".equals(linkURIParsed.getHost()) || "market.android.com".equals(linkURIParsed.getHost());
    }

    /** Reporting logic */
    private void sendTrackingReportToServer(boolean lastHop) {
        try {
            // Nothing is sent before a run has recorded any hop.
            if (trackedHops == null || trackedHops.size() == 0) {
                return;
            }

            long tsEnd = trackedHops.get(trackedHops.size() - 1).tsStop;

            /** Will set end to current */
            if (tsEnd < 1) {
                tsEnd = System.currentTimeMillis();
            }

            // Example: first hop started at 1000 and end at 4600 gives a total of 3600 ms.
            long totalTrackingHopsMS = tsEnd - trackedHops.get(0).tsStart;

            String[] hops = new String[trackedHops.size()];
            for (int ii = 0; ii < trackedHops.size(); ii++) {
                hops[ii] = trackedHops.get(ii).url;
            }

            try {
                // The request is sent with doNothingCallback, so its result is not used. Any
                // exception while building or sending it is logged and not thrown.
                APIRequester
                        .buildRestAdapter(BuildParams.inst.getAppTapBaseURL(false))
                        .create(TrackingHopsReportInterface.class)
                        .logCampaignTrackingHops(
                                APIRequester.getPublisherID(),
                                APIRequester.getSiteID(),
                                APIRequester.getAppManagedUserID(),
                                APIRequester.getAppTapUserID(),
                                APIRequester.getAndroidAdID(),
                                targetAppID,
                                apptapClickID,
                                apptapCampaignID,
                                hops,
                                totalTrackingHopsMS,
                                lastHop,
                                APIRequester.doNothingCallback);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Unable to report back hops", ex);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception occured during tracking report send to server.", ex);
        }

    }
}
