/*
 * Sends the push-messaging service a new-token event after the terms are accepted, then checks
 * that the token is kept and goes out in one config request. A second delivery of the same token
 * must not add another config request.
 */
package com.jallevex.apptray.dev.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.service.AppFirebaseMessagingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J15: a new token from the push host, after the terms are accepted. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer();
    }

    @Test
    public void newTokenIsStoredAndRequestsTheConfigOnlyWhenChanged() {
        // The terms must be accepted first, because Tos.accept waits for the first config and user
        // ID, so the token arrives on a settled state.
        Tos.accept();
        Intent token = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(RuntimeEnvironment.getApplication(), AppFirebaseMessagingService.class)
                .putExtra("token", "token-2");
        // The baseline is taken before the service starts, so the one extra config request can be
        // tied to the token.
        long configs = Tos.configRequests();
        Robolectric.buildService(AppFirebaseMessagingService.class, token).create().startCommand(0, 1);
        Phone.runUntil(() -> Tos.configRequests() > configs);
        assertEquals("token-2", APIRequester.getFirebaseToken());
        assertTrue(Phone.request("GET /api/2/config").contains("firebaseToken=token-2"));

        // The same token arrives in a newly built service instance, so any skipping of the request
        // must come from what the first delivery stored.
        Robolectric.buildService(AppFirebaseMessagingService.class, token).create().startCommand(0, 2);
        // Idling two seconds of main-looper time gives a late request the chance to go out. For
        // example, a count of 3 before the first delivery must read 4 after both deliveries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(configs + 1, Tos.configRequests());
    }

}
