/*
 * Declares the Retrofit calls that fetch the app's Config from the API server. The full request
 * carries the user's identifiers, device locale, notification settings and install state. The
 * pre-terms request carries only publisher, site, app and build details. Both run asynchronously
 * and hand the parsed Config or the error to the given Callback.
 */
package com.jallevex.apptray.dev.model;

import com.jallevex.apptray.dev.model.app_configuration.Config;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ConfigInterface {

    /**
     * The two booleans are always sent, as the query text true or false. A String passed as null
     * leaves its key out of the query. installedApps travels as a single query value, so a long
     * list makes a long URL.
     */
    @GET("/api/2/config")
    void config(@Query("publisherID") String publisherID,
                @Query("siteID") String siteID,
                @Query("partnerUserID") String partnerUserID,
                @Query("apptapUserID") String apptapUserID,
                @Query("advertisingID") String advertisingID,
                @Query("timezone") String timezone,
                @Query("language") String language,
                @Query("country") String country,
                @Query("installReferrer") String installReferrer,
                @Query("appID") String appID,
                @Query("tutorials") boolean usingTutorialsScreens,
                @Query("showNotifications") boolean showNotifications,
                @Query("firebaseToken") String firebaseToken,
                @Query("installedApps") String installedApps,
                Callback<Config> callback);

    /**
     * Sent before the terms are accepted, so it carries no user identifiers.
     */
    @GET("/api/2/config/pretos")
    void configPreTOS(@Query("publisherID") String publisherID,
                      @Query("siteID") String siteID,
                      @Query("appID") String appID,
                      @Query("appVersion") String appVersion,
                      @Query("flavor") String flavor,
                      Callback<Config> callback);

}
