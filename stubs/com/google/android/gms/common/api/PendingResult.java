// Stand-in for the Google Play services app on the device (not on this machine): only the members the app and SmartLocation call.
package com.google.android.gms.common.api;

/** The result of a call on a client that never connects: it never completes. */
public class PendingResult<R extends Result> {
    public void setResultCallback(ResultCallback<? super R> callback) {
    }
}
