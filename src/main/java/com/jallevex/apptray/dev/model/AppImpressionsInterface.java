/*
 * Retrofit interface that POSTs to a given impression path, inserted without URL encoding,
 * expecting no body.
 */
package com.jallevex.apptray.dev.model;

import retrofit.Callback;
import retrofit.http.EncodedPath;
import retrofit.http.POST;

public interface AppImpressionsInterface {

    @POST("/{path}")
    void logImpression(@EncodedPath("path") String impressionUrl,
                       Callback<Void> voidCallback);

}
