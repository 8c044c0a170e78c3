// Stand-in for the Google Play services app on the device (not on this machine): only the members the app and SmartLocation call.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** A client of the device's Play services app, which no machine here has: every connect fails at once. */
public class GoogleApiClient {
    private final List<OnConnectionFailedListener> failedListeners;

    GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        this.failedListeners = failedListeners;
    }

    public void connect() {
        for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
            listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(failedListeners);
        }
    }
}
