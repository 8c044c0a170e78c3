// Stand-in for the Firebase client, whose work the Google Play services app on the device does (not on this machine): only the members the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
