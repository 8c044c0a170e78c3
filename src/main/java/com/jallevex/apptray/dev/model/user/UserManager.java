/*
 * Keeps one User per process, loaded lazily from JSON in private shared preferences and written
 * back on request. It also offers a coarse-location permission check and a one-shot location
 * request. getInstance builds the shared manager once, getUser reads and caches the stored User,
 * and saveUser serializes a User back with Gson. Reads, saves and the location request are
 * synchronized on the manager.
 */
package com.jallevex.apptray.dev.model.user;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.apptap.appfinder.tracfone.R;
import com.google.gson.Gson;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

public class UserManager {

    private static final String LOG_TAG = "UserManager";

    /**
     * volatile makes the fully built manager visible to other threads once the double-checked lock
     * in getInstance assigns it.
     */
    private static volatile UserManager instance = null;
    private SharedPreferences sharedPreferences;

    private Context context;

    /**
     * Filled by the first getUser call. saveUser does not replace it, so after saving a different
     * object, getUser still returns the cached one.
     */
    private User user = null;

    /**
     * Returns the shared instance of UserManager, creating it on first use.
     *
     * @param context
     *            The context used to open the private shared preferences.
     * @return The shared instance.
     */
    public static UserManager getInstance(Context context) {

        // Only the first call's context is kept; later contexts are ignored once the instance
        // exists.
        if (instance == null) {

            synchronized (UserManager.class) {

                if (instance == null) {

                    instance = new UserManager(context);
                }
            }
        }
        return instance;
    }

    public static boolean hasLocationPermissions(Context context) {

        // Only the coarse location permission decides the result.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public UserManager(Context context) {

        this.context = context;
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_private), Context.MODE_PRIVATE);
    }

    public synchronized User getUser() {

        if (user == null) {

            String userSerialized = sharedPreferences.getString(context.getString(R.string.shared_preferences_object_user), null);


            if (userSerialized != null) {

                try {

                    user = new Gson().fromJson(userSerialized, User.class);
                } catch (Exception e) {
                    // Unreadable stored data falls back to a new user below.
                }
            }

            // Covers a missing key, a parse failure and stored text that Gson reads as null; the
            // new User is not stored until saveUser is called.
            if (user == null) user = new User();
        }

        return user;
    }


    /**
     * Requests the latest device location.
     */
    public synchronized void requestSingleLocationUpdate() {

        if(!hasLocationPermissions(context)) return;

        try {

            SmartLocation.LocationControl locationControl = SmartLocation.with(context)
                    .location(new LocationGooglePlayServicesWithFallbackProvider(context));

            // single update only
            locationControl.oneFix();

            OnLocationUpdatedListener onLocationUpdatedListener = new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    Log.i(LOG_TAG, "Location updated: " + location);
                }
            };

            // oneFix was set before start, so the listener receives a single fix, which is only
            // logged and not kept.
            locationControl.start(onLocationUpdatedListener);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting location information", e);
        }
    }

    public synchronized void saveUser(User user) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            // A null user serializes to the text null, which getUser later reads back as null and
            // replaces with a new User.
            String userSerialized = new Gson().toJson(user);
            editor.putString(context.getString(R.string.shared_preferences_object_user), userSerialized);

            // Commit immediately.
            editor.commit();
        } catch (Exception e) {
            // Saving is best effort.
        }
    }
}
