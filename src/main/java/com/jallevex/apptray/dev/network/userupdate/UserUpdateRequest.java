package com.jallevex.apptray.dev.network.userupdate;

import com.jallevex.apptray.dev.model.user.User;
import com.jallevex.apptray.dev.network.AppDiscoveryApi;

public final class UserUpdateRequest extends com.octo.android.robospice.e.c.a_2 {
    private UserUpdate userUpdate;

    public UserUpdateRequest(UserUpdate userUpdate){
        // Passes User.class and AppDiscoveryApi.class to the superclass.
        super(User.class, AppDiscoveryApi.class);
        this.userUpdate = userUpdate;
    }

    @Override
    public final Object b() {
        // Field b must hold an AppDiscoveryApi when this runs, otherwise the cast throws. A null b
        // throws NullPointerException.
        return ((AppDiscoveryApi) this.b).updateUser(userUpdate);
    }
}
