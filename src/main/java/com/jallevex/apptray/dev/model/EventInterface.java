/*
 * Declares the Retrofit call that reports a named event to the API server as a form-encoded POST;
 * its Void Callback tells only success or failure.
 */
package com.jallevex.apptray.dev.model;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface EventInterface {

    /**
     * eventData is the event's info map as JSON text, or null.
     */
    @FormUrlEncoded
    @POST("/api/1/event")
    void tagEvent(@Field("publisherID") String publisherID,
                  @Field("siteID") String siteID,
                  @Field("apptapUserID") String apptapUserID,
                  @Field("partnerUserID") String partnerUserID,
                  @Field("event") String eventName,
                  @Field("eventData") String eventData,
                  Callback<Void> callback);

}
