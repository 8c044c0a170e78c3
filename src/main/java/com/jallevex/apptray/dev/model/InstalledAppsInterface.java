/*
 * Declares the Retrofit calls that tell the API server a package was installed or uninstalled on
 * the device. Both post the same form fields, one package name per request, and report only
 * success or failure through a Void Callback.
 */
package com.jallevex.apptray.dev.model;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The adapter keeps only the host of the configured URL, so the paths are fixed here.
 */
public interface InstalledAppsInterface {

    /**
     * Matches logUnInstalledApps field for field and differs only in path, so a change to one
     * field list belongs in both.
     */
    @FormUrlEncoded
    @POST("/api/1/apps/installed")
    void logInstalledApps(@Field("publisherID") String publisherID,
                          @Field("siteID") String siteID,
                          @Field("partnerUserID") String partnerUserID,
                          @Field("apptapUserID") String apptapUserID,
                          @Field("advertisingID") String advertisingID,
                          @Field("packageName") String packageName,
                          Callback<Void> callback);

    @FormUrlEncoded
    @POST("/api/1/apps/uninstalled")
    void logUnInstalledApps(@Field("publisherID") String publisherID,
                            @Field("siteID") String siteID,
                            @Field("partnerUserID") String partnerUserID,
                            @Field("apptapUserID") String apptapUserID,
                            @Field("advertisingID") String advertisingID,
                            @Field("packageName") String packageName,
                            Callback<Void> callback);

}
