// Stand-in for the Firebase client, whose work the Google Play services app on the device does (not on this machine): only the members the app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The push host delivers a MESSAGING_EVENT intent: a "token" extra is a new token, otherwise the
 * extras are the message data, with "google.sent_time" its sent time.
 */
public class FirebaseMessagingService extends Service {
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SENT_TIME = "google.sent_time";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null && extras.containsKey(EXTRA_TOKEN)) {
            onNewToken(extras.getString(EXTRA_TOKEN));
        } else if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (!EXTRA_SENT_TIME.equals(key)) {
                    data.put(key, String.valueOf(extras.get(key)));
                }
            }
            onMessageReceived(new RemoteMessage(data, extras.getLong(EXTRA_SENT_TIME, System.currentTimeMillis())));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
