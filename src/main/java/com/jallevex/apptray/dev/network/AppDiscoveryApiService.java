/*
 * Fixes the API endpoint for the Retrofit services of this spice service.
 */
package com.jallevex.apptray.dev.network;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.model.build.BuildParams;
import com.jallevex.apptray.dev.network.retrofit_gson.RetrofitGsonSpiceService;

public class AppDiscoveryApiService extends RetrofitGsonSpiceService {

    /**
     * @return The v1 API endpoint used by this service.
     */
    @Override
    public final String getApiEndpoint() {
        // Passes true while the terms are not accepted. onCreate reads this once, so the endpoint
        // stays fixed for the life of the service.
        return BuildParams.inst.getAPIEndpointV1(!MyApplication.from(getApplicationContext()).isTosAccepted());
    }
}
