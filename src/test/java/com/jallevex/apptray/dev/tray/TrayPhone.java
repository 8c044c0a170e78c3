package com.jallevex.apptray.dev.tray;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.TrayServiceLockScreen;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;
import com.jallevex.apptray.dev.receiver.OnTrayPrepAlarmReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/** The sample config with display triggers of the test's own, and the phone's tray-side steps. */
final class TrayPhone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The config's clientTime (HHmm) of a trigger that, with the device's offset added, falls this
     * many minutes from now, plus up to a minute (the time is rounded up to the minute).
     */
    static String minutes(int minutesFromNow) {
        long offset = TrayServiceLockScreen.getTimeTriggerOffset(app());
        LocalTime t = LocalTime.now().plusMinutes(minutesFromNow).minusNanos(offset * 1_000_000);
        return t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1).format(DateTimeFormatter.ofPattern("HHmm"));
    }

    static JsonObject trigger(String id, String type, String clientTime, boolean on) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("name", id);
        t.addProperty("type", type);
        t.addProperty("trigger", "time");
        t.addProperty("clientTime", clientTime);
        t.addProperty("onByDefault", on);
        return t;
    }

    /** Starts the stand-in with the sample config carrying these display triggers. */
    static void startServer(JsonObject... triggers) throws Exception {
        JsonObject config = JsonParser.parseString(Phone.sampleConfig()).getAsJsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject t : triggers) {
            list.add(t);
        }
        config.getAsJsonObject("toolbar").add("displayTriggers", list);
        Phone.startServer(config.toString(), Phone.sampleApps());
    }

    /** The page opts in to time triggers and accepts the terms through the bridge. */
    static void optInAndAcceptTerms() {
        AppTapJavascriptAPI page = new AppTapJavascriptAPI(null, app(), "settings", null);
        page.setTimeTriggerOptStatus("true");
        page.acceptTermsOfServiceNoReload();
    }

    /**
     * Opts in, accepts the terms, lets the config seed the triggers, fires the tray alarm as the
     * system would and starts the service the receiver asks for.
     */
    static ServiceController<TrayServiceLockScreen> prepare() {
        arm();
        fireAlarm();
        return Robolectric.buildService(TrayServiceLockScreen.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    }

    static void arm() {
        optInAndAcceptTerms();
        Phone.runUntil(() -> Phone.received("GET /api/2/config") && trayAlarm() != null);
    }

    static void fireAlarm() {
        broadcast(shadowOf(trayAlarm().operation).getSavedIntent());
    }

    static ShadowAlarmManager.ScheduledAlarm trayAlarm() {
        return alarms().getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getSavedIntent().getComponent()
                .getClassName().equals(OnTrayPrepAlarmReceiver.class.getName())).findFirst().orElse(null);
    }

    /** Hands the service the next start the app asked for. */
    static void deliver(ServiceController<TrayServiceLockScreen> service) {
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        idle(1000);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static View overlay(Class<?> type) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (type.isInstance(v)) {
                return v;
            }
        }
        return null;
    }

    /** Delivers a broadcast as the system would and runs the looper. */
    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
