/*
 * Builds and sends recommendation requests to a REST service through Retrofit. Each request
 * carries stored IDs, the advertising ID, an optional Firebase token, a recent coarse location,
 * locale, timezone and preferred categories. A single instance, created by getInstance, fills the
 * static context and preferences fields that most static methods read, so it must exist before
 * those methods are called. Its constructor starts a background fetch of the advertising ID and,
 * when no token is held, the Firebase token, and saves each result into the user record. Two
 * shared flags track the fetches, and whichever path finishes last calls notifyListeners, which
 * notifies the waiting listeners once. Before the terms are accepted, requests go to the pre-terms
 * endpoint and carry only publisher, site and fixed app details.
 */
package com.jallevex.apptray.dev.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.helpers.AppPreferences;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.model.widget.WidgetData;
import com.jallevex.apptray.dev.model.user.UserManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class APIRequester {

    /**
     * Returned by getFirebaseToken while the token field is null; the code here never stores it in
     * that field.
     */
    public static final String FIREBASE_TOKEN_NOT_FETCHED = "{FCM_TOKEN_NOT_FETCHED}";
    /**
     * Stored when a fetch or setFirebaseToken yields no token. Being non-null, it also stops
     * isListeningForAndroidAdId from waiting for the token.
     */
    public static final String FIREBASE_TOKEN_NOT_AVAILABLE = "{FCM_TOKEN_NOT_AVAIL}";
    private static final String LOG_TAG = "APIRequester";
    /**
     * Has a null ID and limit-ad-tracking set to true. Storing it makes androidAdIdInfo non-null
     * once a fetch has ended, but getAndroidAdID still returns its own placeholder text because
     * the ID is null.
     */
    static final AdvertisingIdClient.Info ADVERTISER_ID_NOT_AVAILABLE = new AdvertisingIdClient.Info(null, true);
    /**
     * For fire-and-forget calls: both the result and any error are dropped.
     */
    public static final Callback<Void> doNothingCallback = new Callback<Void>() {
        @Override
        public void success(Void aVoid, Response response) {

        }

        @Override
        public void failure(RetrofitError error) {

        }
    };

    /**
     * Set once by getInstance. The constructor also fills context, locationManager and
     * sharedPrefs, which the static methods below read, so those methods need an instance to have
     * been created first.
     */
    private static APIRequester instance = null;
    private static LocationManager locationManager;
    private static Context context;
    private static SharedPreferences sharedPrefs;
    private static String apptapUserID;
    /**
     * Cached app-managed user ID, loaded or generated by getAppManagedUserID and replaced by
     * setAppManagedUserID.
     */
    private static String partnerUserID;
    private static String firebaseToken;

    private static AdvertisingIdClient.Info androidAdIdInfo;

    /**
     * Publisher and site IDs, read lazily from preferences unless the build fixes them.
     */
    private static String apptapPublisherID;
    private static String apptapSiteID;

    /**
     * Listeners waiting for the one notification. Anyone registering during the first notification
     * loop goes into additionalListeners instead, because adding to a HashSet while iterating it
     * would throw ConcurrentModificationException.
     */
    private static Set<RequesterListener> listeners = new HashSet<>();
    private static Set<RequesterListener> additionalListeners = null;
    /**
     * Each flag is set true by the constructor and cleared when its fetch ends; notifyListeners
     * runs only when both are false.
     */
    private static boolean currentlyFetchingGAID = false;
    private static boolean currentlyFetchingFirebaseInstanceID = false;
    /**
     * Once true, notifyListeners does nothing and isListeningForAndroidAdId returns false.
     */
    private static boolean listenersNotified = false;
    private static boolean notifyingInProgress = false;

    /**
     * JSON of the last recommendations that came back with HTTP 200 from
     * sendRecommendationsRequest; null until then.
     */
    private String trayRecommendationsJson = null;

    /**
     * Taken from the "request_url" preference, with the build's V1 endpoint for the current terms
     * state as the default.
     */
    private String requestUrl;

    /**
     * Called once both fetches have ended, whether or not they produced an ID or token.
     */
    public interface RequesterListener {
        void onAndroidAdIdReady();
    }

    /**
     * Runs once, from getInstance. It must set sharedPrefs before getAppManagedUserID is called,
     * and set both fetch flags before the task starts.
     */
    private APIRequester(Context context) {
        APIRequester.context = context;
        APIRequester.locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Selects the pre-terms or full endpoint as the default request URL.
        boolean isPreTos = !MyApplication.from(context).isTosAccepted();
        requestUrl = sharedPrefs.getString("request_url", BuildParams.inst.getAPIEndpointV1(isPreTos));

        // Makes sure the app-managed ID exists, is stored and is copied into the user record
        // before any request is built.
        getAppManagedUserID();

        // Don't notify listeners until we've tried to fetch both bits of info:

        currentlyFetchingGAID = true;
        currentlyFetchingFirebaseInstanceID = true;
        listenersNotified = false;

        Log.d(LOG_TAG, "Outside: Thread = " + Thread.currentThread().getName());

        // The advertising ID lookup blocks and may not run on the main thread, so it runs in
        // doInBackground. onPostExecute runs on the main thread afterwards.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(LOG_TAG, "In AsyncTask: Thread = " + Thread.currentThread().getName());
                // Set once the token request is under way; its callback then ends the token fetch.
                boolean tokenRequested = false;
                try {
                    // androidAdIdInfo and the token are fetched only when this check returns SUCCESS.
                    // Otherwise both are left untouched and the fallback below applies.
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                        // A blocking call. Its exceptions are caught below, which leaves
                        // androidAdIdInfo null for the fallback.
                        androidAdIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        // No token is requested when one is already held, for example after
                        // setFirebaseToken; the token flag is then cleared at once.
                        if (APIRequester.firebaseToken == null) {
                            FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
                            // Asynchronous: onComplete may run before or after doInBackground
                            // returns. The finally block and onPostExecute together cover both
                            // orders.
                            firebaseInstanceId.getInstanceId()
                                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                        @Override
                                        public void onComplete(Task<InstanceIdResult> task) {
                                            Log.d(LOG_TAG, "In OnCompleteListener: Thread = "
                                                    + Thread.currentThread().getName());
                                            try {
                                                if (task.isSuccessful()) {
                                                    // Cleared first so a successful task with a null
                                                    // result or null token ends up storing the
                                                    // placeholder rather than an older value.
                                                    APIRequester.firebaseToken = null;
                                                    if (task.getResult() != null) {
                                                        APIRequester.firebaseToken = task.getResult().getToken();
                                                        Log.d(LOG_TAG, "GAID and FCM InstanceID Fetch: Firebase ID: "
                                                                + task.getResult().getId());
                                                    }
                                                    if (APIRequester.firebaseToken == null) {
                                                        // isFirebaseTokenFetchedAndValid treats this
                                                        // placeholder as invalid.
                                                        APIRequester.firebaseToken = FIREBASE_TOKEN_NOT_AVAILABLE;
                                                    }
                                                    // The token, or its placeholder, is also kept in the
                                                    // saved user record.
                                                    User user = UserManager.getInstance(context).getUser();
                                                    user.setFirebaseToken(APIRequester.firebaseToken);
                                                    UserManager.getInstance(context).saveUser(user);
                                                } else {
                                                    // On failure the token stays unset; once the
                                                    // listeners are notified, isListeningForAndroidAdId
                                                    // no longer waits for it.
                                                    Log.w(LOG_TAG,
                                                            "GAID and FCM InstanceID Fetch: Get FCM InstanceID task failed",
                                                            task.getException());
                                                }
                                            } catch (Exception e) {
                                                Log.e(LOG_TAG,
                                                        "GAID and FCM InstanceID Fetch: Failed to get the FCM InstanceID in the onComplete() function of the OnCompleteListener",
                                                        e);
                                            } finally {
                                                // Runs on success, failure and exceptions alike. If
                                                // the token completes before the ad ID part ends,
                                                // onComplete skips notifying and onPostExecute
                                                // notifies later. If the token completes after
                                                // onPostExecute has already run, the ad ID flag is
                                                // false by then, so onComplete notifies.
                                                currentlyFetchingFirebaseInstanceID = false;
                                                if (!currentlyFetchingGAID) {
                                                    notifyListeners();
                                                }
                                            }
                                        }
                                    });
                            // Set only after the listener was attached, so a throw before this
                            // point still lets onPostExecute notify.
                            tokenRequested = true;
                        } else {
                            currentlyFetchingFirebaseInstanceID = false;
                        }
                    }
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Each failure is only logged. Execution continues below, so the flags are
                    // still cleared and the user record is still updated.
                    Log.w(LOG_TAG, "GAID and FCM InstanceID Fetch: GooglePlayServicesNotAvailable");
                } catch (GooglePlayServicesRepairableException e) {
                    Log.e(LOG_TAG, "GAID and FCM InstanceID Fetch: " + "GooglePlayServicesRepairableException", e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "GAID and FCM InstanceID Fetch: " + "IOException", e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "GAID and FCM InstanceID Fetch: " + "IllegalStateException", e);
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "GAID and FCM InstanceID Fetch: " + "Throwable", e);
                }
                // Without Play services, or when a fetch threw first, no token callback will come,
                // so onPostExecute notifies.
                if (!tokenRequested) {
                    // Without this, no path would clear the token flag and the listeners would
                    // never be notified.
                    currentlyFetchingFirebaseInstanceID = false;
                }

                // Reached when Play services is missing or the lookup threw.
                if (androidAdIdInfo == null) {
                    androidAdIdInfo = ADVERTISER_ID_NOT_AVAILABLE;
                }

                Log.d(LOG_TAG, "GAID and FCM InstanceID Fetch: Info returned: ID = " + androidAdIdInfo.getId() +
                        ",  LimitAdTrackingEnabed = " + androidAdIdInfo.isLimitAdTrackingEnabled());
                // Saves the fetched ID, or null for the placeholder, into the user record.
                User user = UserManager.getInstance(context).getUser();
                user.setAdvertisingId(androidAdIdInfo.getId());
                UserManager.getInstance(context).saveUser(user);
                // Cleared only after the user is saved, so a token callback that sees this flag
                // false knows the ad ID is already stored.
                currentlyFetchingGAID = false;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // If the token fetch is still running, its onComplete notifies instead.
                if (!currentlyFetchingFirebaseInstanceID) {
                    notifyListeners();
                }
            }
        }.execute();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context passed on
     * the first call is the one kept for all later static use.
     */
    synchronized public static APIRequester getInstance(Context context) {
        if (instance == null) {
            instance = new APIRequester(context);
        }
        return instance;
    }

    /**
     * Registers the listener and starts the fetch when the Android Advertising ID or the Firebase token is still
     * missing. The listener is then notified once both fetches have finished. Once that notification has run,
     * nothing is fetched or notified again, so the caller goes on with what the fetch got.
     *
     * @param listener A RequesterListener object to be notified when the Android Advertising ID has been fetched.
     * @param context The current context
     * @return True if the listener was registered and will be notified, false if the caller can go on right away.
     */
    synchronized public static boolean isListeningForAndroidAdId(RequesterListener listener, Context context) {
        // Waits when the advertising ID info is not set yet, except on the two emulator products,
        // or when the token is still null, until the one notification has run.
        if (!listenersNotified && ((androidAdIdInfo == null &&
                !Build.PRODUCT.equals("vbox86p") &&
                !Build.PRODUCT.equals("sdk_phone_x86")) ||
                firebaseToken == null
                )) {
            // Registered before getInstance so that, on a first call, the listener is already in
            // the set when the fetch started by the constructor finishes.
            APIRequester.addRequesterListener(listener);
            // Creates the instance and starts the fetch on the first call only; later calls return
            // the existing instance.
            getInstance(context);
            return true;
        }
        return false;
    }

    /**
     * Ignores duplicates. During notification a new listener goes into additionalListeners so the
     * set being iterated is not changed.
     */
    private static void addRequesterListener(RequesterListener listener) {
        if (listeners.contains(listener)) return;

        if (!notifyingInProgress) {
            listeners.add(listener);
        } else {
            if (additionalListeners == null) {
                additionalListeners = new HashSet<>();
            }
            if (!additionalListeners.contains(listener)) {
                additionalListeners.add(listener);
            }
        }
    }

    public static RestAdapter buildRestAdapter(String endpoint) {
        // Keep only the scheme and authority of the endpoint.
        Uri oldEndpointUri = Uri.parse(endpoint);
        String newEndpoint = oldEndpointUri.getScheme() + "://" + oldEndpointUri.getAuthority() + "/";

        return new RestAdapter.Builder()
                .setRequestInterceptor(buildRequestInterceptor())
                .setEndpoint(newEndpoint)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    /**
     * Runs for every request and reads the static context, so an instance must exist. Before the
     * terms are accepted, only the User-Agent header is sent; after that, the extra headers are
     * sent as well.
     */
    public static RequestInterceptor buildRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Set the user agent.
                request.addHeader("User-Agent", AppTapTrackingLinkHandler.buildUserAgentString(context));
                if (!MyApplication.from(context).isTosAccepted()) {
                    return;
                }

                for (Map.Entry<String, String> entry :
                        AppTapTrackingLinkHandler.getExtraHeaders(context, null).entrySet()) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }

            }
        };
    }

    /**
     * A static variant that takes the count and an optional widget parameter and hands the
     * response straight to the caller, without keeping its JSON. It reads the static sharedPrefs,
     * so getInstance must have run first.
     */
    public static void callWidgetAppRecommendationsRequest(Context context,
                                                           String placement,
                                                           boolean includeWidgetParam,
                                                           int count,
                                                           Callback<WidgetData> callback) {
        // The same terms state decides both the endpoint and, below, which request is made.
        boolean isPreTos = !MyApplication.from(context).isTosAccepted();
        RecommendationsInterface recInterface = buildRestAdapter(BuildParams.inst.getAPIEndpointV1(isPreTos))
                .create(RecommendationsInterface.class);

        boolean useApps = AppPreferences.getUseApps(sharedPrefs);
        boolean showNotifications = AppPreferences.getShowNotifications(sharedPrefs);
        String widgetParam = includeWidgetParam ? AppPreferences.getWidgetRequestParam(sharedPrefs) : null;

        // Null when the location preference is off, the coarse permission is missing, there is no
        // fix, or the fix is more than an hour old; latitude and longitude are then sent as null.
        Location bestLocation = getLocationCheckTimeAndPermissions(context, sharedPrefs);
        Double latitude = null;
        Double longitude = null;

        if (bestLocation != null) {
            latitude = bestLocation.getLatitude();
            longitude = bestLocation.getLongitude();
        }

        String categoriesString = buildCategoriesString();
        // A missing token or its placeholder is sent as null rather than as placeholder text.
        String fcmToken = isFirebaseTokenFetchedAndValid() ? getFirebaseToken() : null;

        if (!isPreTos) {
            // The arguments are positional, so their order must match the declared parameters of
            // the recommendations method.
            recInterface.recommendations(
                    getPublisherID(),
                    getSiteID(),
                    getAppManagedUserID(),
                    getAppTapUserID(),
                    getAndroidAdID(),
                    Build.VERSION.RELEASE, // Android OS version
                    null,
                    null,
                    latitude != null ? Double.toString(latitude) : null,
                    longitude != null ? Double.toString(longitude) : null,
                    categoriesString,
                    getCountryCode(context),
                    getLanguageCode(context),
                    getTimezoneInfo(),
                    count,
                    "device",
                    "android",
                    "i,impStr,r,v,p,t,st,tg,c",
                    widgetParam,
                    placement,
                    showNotifications,
                    fcmToken,
                    useApps ? AppTapJavascriptAPI.getInstalledAppsForRequest(context, true) : null,
                    callback);
            // Returns so that the pre-terms request is not also sent.
            return;
        }
        // Sends none of the user IDs, location, locale or app list.
        recInterface.recommendationsPreTOS(
                getPublisherID(),
                getSiteID(),
                "com.apptap.appfinder.tracfone",
                "1.9.1.9",
                "release",
                callback);
    }

    /**
     * Builds an adapter for the current terms state and delegates to the overload, which also
     * records the response JSON.
     */
    public void sendRecommendationsRequest(Context context, String placement, Callback<WidgetData> callback) {
        boolean isPreTos = !MyApplication.from(context).isTosAccepted();
        sendRecommendationsRequest(context, placement, callback,
                buildRestAdapter(BuildParams.inst.getAPIEndpointV1(isPreTos)));
    }

    /**
     * Takes the adapter as a parameter, so the caller decides which endpoint is used.
     */
    private void sendRecommendationsRequest(Context context,
                                            String placement,
                                            final Callback<WidgetData> callback,
                                            RestAdapter restAdapter) {
        RecommendationsInterface recInterface = restAdapter.create(RecommendationsInterface.class);

        Location bestLocation = getLocationCheckTimeAndPermissions(context, sharedPrefs);
        Double latitude = null;
        Double longitude = null;

        if (bestLocation != null) {
            latitude = bestLocation.getLatitude();
            longitude = bestLocation.getLongitude();
        }

        String fcmToken = null;

        if (APIRequester.isFirebaseTokenFetchedAndValid()) {
            fcmToken = APIRequester.getFirebaseToken();
        }

        // Reads "use_apps" directly with a default of true, where the static variant goes through
        // AppPreferences.
        boolean useApps = sharedPrefs.getBoolean("use_apps", true);
        boolean showNotifications = AppPreferences.getShowNotifications(sharedPrefs);

        String categoriesString = buildCategoriesString();
        // Keeps the returned recommendations as JSON before passing them on
        Callback<WidgetData> recommendationsCallback = new Callback<WidgetData>() {
            @Override
            public void success(WidgetData recommendations, Response response) {
                // Only 200 counts as success here. Another status that reaches success(), such as
                // 204, goes to callback.failure with a null error, so callers must accept a null
                // error.
                if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                    callback.failure(null);
                    return;
                }
                Gson gson = new Gson();
                // Updated only on 200, so a failed later request leaves the earlier JSON in place.
                APIRequester.this.trayRecommendationsJson = gson.toJson(recommendations);
                callback.success(recommendations, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        };

        // Checks the terms state again rather than reusing the check made when the adapter was
        // built.
        if (MyApplication.from(context).isTosAccepted()) {
            // Always asks for 10 items and sends no widget parameter.
            recInterface.recommendations(
                    getPublisherID(),
                    getSiteID(),
                    getAppManagedUserID(),
                    getAppTapUserID(),
                    getAndroidAdID(),
                    Build.VERSION.RELEASE, // Android OS version
                    null,
                    null,
                    bestLocation != null ? Double.toString(latitude) : null,
                    bestLocation != null ? Double.toString(longitude) : null,
                    categoriesString,
                    getCountryCode(context),
                    getLanguageCode(context),
                    getTimezoneInfo(),
                    10,
                    "device",
                    "android",
                    "i,impStr,r,v,p,t,st,tg,c",
                    null,
                    placement,
                    showNotifications,
                    fcmToken,
                    useApps ? AppTapJavascriptAPI.getInstalledAppsForRequest(context, true) : null,
                    recommendationsCallback);
            return;
        }
        recInterface.recommendationsPreTOS(
                getPublisherID(),
                getSiteID(),
                "com.apptap.appfinder.tracfone",
                "1.9.1.9",
                "release",
                recommendationsCallback);
    }

    /**
     * Runs at most once per instance. Listeners added during the first loop are notified after it
     * and then moved into listeners, since notifyingInProgress is already false by then. No second
     * notification comes, so all listeners are released at the end.
     */
    private void notifyListeners() {
        // This guard is why notification happens only once per instance.
        if (!listenersNotified) {
            // While this is true, addRequesterListener diverts new registrations to
            // additionalListeners.
            notifyingInProgress = true;
            try {
                for (RequesterListener listener : listeners) {
                    listener.onAndroidAdIdReady();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "GAID and FCM InstanceID Fetch: Error during listener notification for GID and FCM InstanceID Fetch", e);
            }
            notifyingInProgress = false;
            if (additionalListeners != null) {
                for (RequesterListener listener : additionalListeners) {
                    listener.onAndroidAdIdReady();
                    addRequesterListener(listener);
                }
                additionalListeners.clear();
                additionalListeners = null;
            }
            listeners.clear();
            // Set last, so after this isListeningForAndroidAdId returns false and later calls here
            // do nothing.
            listenersNotified = true;
        }
    }

    private static Location getLocationCheckTimeAndPermissions(Context context,
                                                       SharedPreferences sharedPreferences) {
        // The location opt-out preference defaults to allowing location.
        if (!sharedPreferences.getBoolean("use_location", true)) {
            return null;
        }

        try {
            // Only the coarse permission is checked, which matches the network provider used
            // below.
            boolean coarseLocationAccessGranted =
                    (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED);

            if (!coarseLocationAccessGranted) {
                return null;
            }

            // Uses the last cached fix; no new location is requested.
            Location lastKnownLocationCoarse = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (lastKnownLocationCoarse == null) {
                return null;
            }

            // For example, a fix 30 minutes old is 1,800,000 ms, below 3,600,000, so it is
            // returned; a fix 90 minutes old gives null.
            long age = System.currentTimeMillis() - lastKnownLocationCoarse.getTime();

            if (age < TimeUnit.HOURS.toMillis(1)) {
                String locationMessage = String.format("Got location: %6.4f, %6.4f Acc: %4.2f meters Age: %d minutes",
                        lastKnownLocationCoarse.getLatitude(),
                        lastKnownLocationCoarse.getLongitude(),
                        lastKnownLocationCoarse.getAccuracy(),
                        TimeUnit.MILLISECONDS.toMinutes(age));
                Log.d(LOG_TAG, locationMessage);
                return lastKnownLocationCoarse;
            } else {
                String locationMessage = String.format("Got location, but it's older than 1 hour. Age: %d minutes",
                        TimeUnit.MILLISECONDS.toMinutes(age));
                Log.d(LOG_TAG, locationMessage);
                return null;
            }


        } catch (Exception e) {
            Log.e(LOG_TAG, "Error obtaining location information", e);
            return null;
        }
    }

    /**
     * Join order follows HashSet iteration and is unspecified; an empty set gives "".
     */
    private static String buildCategoriesString() {
        return TextUtils.join(",", getPreferredCategories());
    }

    public static String getCountryCode(Context context) {
        return context
                .getResources()
                .getConfiguration()
                .locale.getCountry(); // ISO 3166-1 alpha-2
    }

    public static String getLanguageCode(Context context) {
        return context
                .getResources()
                .getConfiguration()
                .locale.getLanguage(); // ISO 639-1 alpha-2
    }

    /**
     * Returns "offsetMinutes;shortName". For a zone with a raw offset of -5 hours this starts at
     * -300, and during DST the 60-minute saving makes it -240 with the DST short name. Any
     * exception gives "".
     */
    public static String getTimezoneInfo() {
        try {
            TimeZone tz = TimeZone.getDefault();
            // Integer division of milliseconds by 60,000 drops any partial minute.
            long utcOffset = tz.getRawOffset() / DateUtils.MINUTE_IN_MILLIS;  // offset is in milliseconds.

            String timezone = "";
            boolean inDst = tz.inDaylightTime(new Date());

            if (inDst) {
                utcOffset += TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getDSTSavings());
                timezone = tz.getDisplayName(inDst, TimeZone.SHORT);
            } else {
                timezone = tz.getDisplayName(inDst, TimeZone.SHORT);
            }

            return utcOffset + ";" + timezone;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Falls back to placeholder text when the info is unset or its ID is null, as with
     * ADVERTISER_ID_NOT_AVAILABLE.
     */
    public static String getAndroidAdID() {
        if ( androidAdIdInfo != null && androidAdIdInfo.getId() != null) {
            return androidAdIdInfo.getId();
        }
        return "{AND_AD_ID_UNAVAIL}";
    }

    /**
     * On the first call in a process, reads the stored ID or creates a random UUID, then copies it
     * into the user record; later calls return the cached value. Needs sharedPrefs and context
     * already set by the constructor.
     */
    public static String getAppManagedUserID() {
        if (partnerUserID == null) {
            partnerUserID = sharedPrefs.getString("app_managed_uid", null);
            if (partnerUserID == null) {
                partnerUserID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("app_managed_uid", partnerUserID);
                // commit() writes synchronously, so the new ID is on disk before it is used.
                editor.commit();
                Log.d(LOG_TAG, "Generated app managed userID: " + partnerUserID);
            }
            
            User user = UserManager.getInstance(context).getUser();
            user.setPartnerUserID(partnerUserID);
            UserManager.getInstance(context).saveUser(user);            
        }

        return partnerUserID;
    }

    /**
     * A partner's user ID replaces the generated one, stored and copied into the user record.
     */
    public static void setAppManagedUserID(String userID) {
        partnerUserID = userID;
        // Replaces the cache as well as the stored value, so later getAppManagedUserID calls
        // return this ID without touching the user record again.
        sharedPrefs.edit().putString("app_managed_uid", userID).commit();
        User user = UserManager.getInstance(context).getUser();
        user.setPartnerUserID(userID);
        UserManager.getInstance(context).saveUser(user);
    }

    /**
     * Returns null if nothing is stored under "apptap_user_id"; a null result is read again from
     * preferences on the next call.
     */
    public static String getAppTapUserID() {
        if (apptapUserID == null) {
            apptapUserID = sharedPrefs.getString("apptap_user_id", null);
        }
        return apptapUserID;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so the next
     * getAppTapUserID call already sees no value.
     */
    public static void clearAppTapUserID() {
        apptapUserID = null;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove("apptap_user_id");
        editor.apply();
    }

    /**
     * A union of the app and game category sets, so an entry in both appears once; array order is
     * unspecified.
     */
    public static String[] getPreferredCategories() {
        Set<String> completePrefSet = new HashSet<>();
        Set<String> recAppsSet = AppPreferences.getRecAppsSet(sharedPrefs);
        Set<String> recGamesSet = AppPreferences.getRecGamesSet(sharedPrefs);

        completePrefSet.addAll(recAppsSet);
        completePrefSet.addAll(recGamesSet);

        return completePrefSet.toArray(new String[0]);
    }

    /**
     * Fixed build IDs always win. Otherwise the stored ID is cached after its first non-null read,
     * and the build ID is returned on each call while nothing is stored.
     */
    public static String getPublisherID() {
        if (BuildParams.inst.getFixedPublisherAndSiteIDs()) {
            return BuildParams.inst.getAPIPublisherID();
        }
        if (apptapPublisherID == null) {
            apptapPublisherID = sharedPrefs.getString("apptap_publisher_id", null);
        }
        if (apptapPublisherID == null) {
            Log.d(LOG_TAG, "CREDENTIALS: PublisherID: Falling back to build config: "
                    + BuildParams.inst.getAPIPublisherID());
            return BuildParams.inst.getAPIPublisherID();
        }
        Log.d(LOG_TAG, "CREDENTIALS: PublisherID: " + apptapPublisherID);
        return apptapPublisherID;
    }

    /**
     * Follows the same order of sources as getPublisherID.
     */
    public static String getSiteID() {
        if (BuildParams.inst.getFixedPublisherAndSiteIDs()) {
            return BuildParams.inst.getAPISiteID();
        }
        if (apptapSiteID == null) {
            apptapSiteID = sharedPrefs.getString("apptap_site_id", null);
        }
        if (apptapSiteID == null) {
            Log.d(LOG_TAG, "CREDENTIALS: SiteID: Falling back to build config: "
                    + BuildParams.inst.getAPISiteID());
            return BuildParams.inst.getAPISiteID();
        }
        Log.d(LOG_TAG, "CREDENTIALS: SiteID: " + apptapSiteID);
        return apptapSiteID;
    }

    /**
     * Separates "never fetched" (null field) from "fetched but unavailable"
     * (FIREBASE_TOKEN_NOT_AVAILABLE, returned as stored).
     */
    public static String getFirebaseToken() {
        if (APIRequester.firebaseToken == null) {
            return FIREBASE_TOKEN_NOT_FETCHED;
        }
        return APIRequester.firebaseToken;
    }

    /**
     * True only for a real token, not for null or the unavailable placeholder.
     */
    public static boolean isFirebaseTokenFetchedAndValid() {
        if (APIRequester.firebaseToken == null || FIREBASE_TOKEN_NOT_AVAILABLE.equals(APIRequester.firebaseToken)) {
            return false;
        }
        return true;
    }

    /**
     * A null argument is stored in the field as the unavailable placeholder, so
     * isListeningForAndroidAdId stops waiting for the token.
     */
    public static void setFirebaseToken(String firebaseToken) {
        APIRequester.firebaseToken = firebaseToken;
        if (firebaseToken == null) {
            APIRequester.firebaseToken = FIREBASE_TOKEN_NOT_AVAILABLE;
        }
        User user = UserManager.getInstance(context).getUser();
        user.setFirebaseToken(firebaseToken);
        UserManager.getInstance(context).saveUser(user);
    }

    /**
     * @return null before the advertising ID fetch has finished, otherwise the fetched advertising ID info
     * or ADVERTISER_ID_NOT_AVAILABLE
     */
    public AdvertisingIdClient.Info getAndroidAdIdInfo() {
        return androidAdIdInfo;
    }

    /**
     * Null until a recommendations response from sendRecommendationsRequest returns HTTP 200.
     */
    public String getCurrentTrayRecommendationsJson() {
        return trayRecommendationsJson;
    }
}
