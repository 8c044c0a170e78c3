/*
 * Runs AppDiscoveryApi.updateUser with the UserUpdate given at construction and yields the User it
 * returns.
 */
package com.jallevex.apptray.dev.network.userupdate;

import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.network.AppDiscoveryApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public final class UserUpdateRequest extends RetrofitSpiceRequest<User, AppDiscoveryApi> {
    private UserUpdate userUpdate;

    public UserUpdateRequest(UserUpdate userUpdate){
        // RetrofitSpiceService.addRequest uses AppDiscoveryApi.class to find or create the service
        // and attaches it before the request is queued.
        super(User.class, AppDiscoveryApi.class);
        this.userUpdate = userUpdate;
    }

    @Override
    public final User loadDataFromNetwork() {
        // The service must be set when this runs; a null service throws NullPointerException.
        return getService().updateUser(userUpdate);
    }
}
