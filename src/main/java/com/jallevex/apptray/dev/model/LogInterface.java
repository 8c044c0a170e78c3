/*
 * Declares the Retrofit call that posts an error message with publisher, site, user and app
 * version to the server's log endpoint, reporting only success or failure.
 */
package com.jallevex.apptray.dev.model;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface LogInterface {

    @FormUrlEncoded
    @POST("/log/error")
    void error(@Field("publisherID") String publisherID,
               @Field("siteID") String siteID,
               @Field("apptapUserID") String apptapUserID,
               @Field("appVersion") String appVersion,
               @Field("message") String message,
               Callback<Void> callback);

}
