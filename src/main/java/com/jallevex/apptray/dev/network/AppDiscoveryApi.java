/*
 * Retrofit interface that POSTs a UserUpdate body to /api/1/user and returns the decoded User
 * synchronously.
 */
package com.jallevex.apptray.dev.network;

import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.network.userupdate.UserUpdate;

import retrofit.http.Body;
import retrofit.http.POST;

public interface AppDiscoveryApi {
    @POST("/api/1/user")
    User updateUser(@Body UserUpdate args);
}
