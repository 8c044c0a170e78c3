/*
 * Declares the Retrofit calls that fetch recommended apps as WidgetData. The full request is
 * shaped by user, device, location, locale, widget and placement. The pre-terms request carries
 * only publisher, site, app and build details. Both are asynchronous and deliver the parsed result
 * or the error to the Callback.
 */
package com.jallevex.apptray.dev.model;

import com.jallevex.apptray.dev.model.widget.WidgetData;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * count and showNotifications are primitives, so they are always in the query. latitude and
 * longitude are Strings, so their number format is up to the caller.
 */
public interface RecommendationsInterface {

    /**
     * Every caller passes null for postalCode and city, so Retrofit never sends them.
     */
    @GET("/api/1/recommendations")
    void recommendations(@Query("publisherID") String publisherID,
                         @Query("siteID") String siteID,
                         @Query("partnerUserID") String partnerUserID,
                         @Query("apptapUserID") String apptapUserID,
                         @Query("advertisingID") String advertisingID,
                         @Query("osVersion") String osVersion,
                         @Query("postalCode") String postalCode,
                         @Query("city") String city,
                         @Query("latitude") String latitude,
                         @Query("longitude") String longitude,
                         @Query("categories") String categories,
                         @Query("country") String country,
                         @Query("language") String language,
                         @Query("timezone") String timezone,
                         @Query("count") int count,
                         @Query("deviceType") String deviceType,
                         @Query("platform") String platform,
                         @Query("fields") String fields,
                         @Query("widget") String widget,
                         @Query("placement") String placement,
                         @Query("showNotifications") boolean showNotifications,
                         @Query("firebaseToken") String firebaseToken,
                         @Query("installedApps") String installedApps,
                         Callback<WidgetData> callback);

    /**
     * Takes the same five parameters as configPreTOS, so it sends no user or device identifiers
     * either.
     */
    @GET("/api/1/recommendations/pretos")
    void recommendationsPreTOS(@Query("publisherID") String publisherID,
                               @Query("siteID") String siteID,
                               @Query("appID") String appID,
                               @Query("appVersion") String appVersion,
                               @Query("flavor") String flavor,
                               Callback<WidgetData> callback);

}
