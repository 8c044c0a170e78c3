package com.jallevex.apptray.dev;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.jallevex.apptray.dev.network.AppDiscoveryApiService;

public final class ApiSpiceManager {
    private static SpiceManager instance = null;

    /**
     * Lazily creates the single shared manager. It starts the manager with the given context
     * whenever it is not already started.
     */
    public static SpiceManager getSpiceManager(Context context) {
        if (instance == null) {
            instance = new SpiceManager(AppDiscoveryApiService.class);
        }

        if (!instance.isStarted()) {
            instance.start(context);
        }

        return instance;
    }
}
