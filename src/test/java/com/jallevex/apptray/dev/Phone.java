package com.jallevex.apptray.dev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jallevex.apptray.dev.network.AppDiscoveryApiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/**
 * The phone's part in tests and the start command: the API server stand-in on loopback with the
 * app pointed at it, the service binding the device would make, and the looper run until
 * something happens.
 */
public final class Phone {
    public static ApiServer server;

    public static String sampleConfig() throws IOException {
        return Files.readString(Paths.get("stubs/data/config.json"));
    }

    public static String sampleApps() throws IOException {
        return Files.readString(Paths.get("stubs/data/apps.json"));
    }

    /** Starts the stand-in with these data and points the app's server host at it. */
    public static ApiServer startServer(String configJson, String appsJson) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = ApiServer.start(0, configJson, appsJson);
        System.setProperty("apptap.server.host", server.host());
        System.setProperty("apptap.server.https", "false");
        return server;
    }

    public static ApiServer startServer() throws IOException {
        return startServer(sampleConfig(), sampleApps());
    }

    /** Binds the app's RoboSpice service as the device would when SpiceManager asks for it. */
    public static void bindSpiceService() {
        AppDiscoveryApiService service = Robolectric.setupService(AppDiscoveryApiService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AppDiscoveryApiService.class),
                service.onBind(new Intent()));
    }

    /** Runs the main looper (and waits for the app's background threads) until done, at most 10 s. */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lines of the server's request log that start with this method and path. */
    public static boolean received(String methodAndPath) {
        return server.requests().stream().anyMatch(line -> line.startsWith(methodAndPath + " ") || line.equals(methodAndPath));
    }

    public static String request(String methodAndPath) {
        return server.requests().stream().filter(line -> line.startsWith(methodAndPath + " ")).reduce((a, b) -> b).orElse(null);
    }

    /** The scheduled alarm whose PendingIntent targets this component, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> component) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getScheduledAlarms().stream().filter(a -> a.operation != null && component.getName().equals(
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).findFirst().orElse(null);
    }
}
