// Stand-in for the Firebase client, whose work the Google Play services app on the device does (not on this machine): only the members the app calls.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            try {
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new FirebaseInstanceId(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application", e);
            }
        }
        return instance;
    }

    /** The instance ID and its token, made once on the device and kept. */
    public Task<InstanceIdResult> getInstanceId() {
        final String id = deviceValue(context, "instance_id");
        final String token = deviceValue(context, "instance_token");
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            public String getId() {
                return id;
            }

            public String getToken() {
                return token;
            }
        }, null);
    }

    /** A value the device's services keep: generated on first use, the same ever after. */
    public static synchronized String deviceValue(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("device_play_services", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
