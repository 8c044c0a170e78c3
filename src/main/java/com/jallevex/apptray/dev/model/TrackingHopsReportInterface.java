/*
 * Declares the Retrofit call that reports the hops a campaign tracking link went through. It also
 * sends the click, campaign and target app ids, a total time in milliseconds, and whether this
 * report holds the last hop.
 */
package com.jallevex.apptray.dev.model;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Only the hops array goes in the body. A String query value passed as null is dropped from the
 * URL, while the long and the boolean are always sent.
 */
public interface TrackingHopsReportInterface {

    /**
     * The hop URLs go as a JSON array in the body, everything else as query parameters.
     */
    @POST("/link/hops")
    void logCampaignTrackingHops(@Query("publisherID") String publisherID,
                                 @Query("siteID") String siteID,
                                 @Query("partnerUserID") String partnerUserID,
                                 @Query("apptapUserID") String apptapUserID,
                                 @Query("advertisingID") String advertisingID,
                                 @Query("targetAppID") String targetAppID,
                                 @Query("clickID") String clickID,
                                 @Query("campaignID") String campaignID,
                                 @Body String[] hops,
                                 @Query("totalTrackingHopsMS") long totalTrackingHopsMS,
                                 @Query("lastHop") boolean lastHop,
                                 Callback<Void> callback);

}
