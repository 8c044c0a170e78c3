package com.jallevex.apptray.dev.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.model.APIRequester;
import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/** The phone's home screen and job scheduler for the widget tests, and their server data. */
public final class Widgets {

    /** The job scheduler, keeping the work that JobIntentService.enqueueWork hands it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent().setComponent(job.getService()));
            return super.enqueue(job, item);
        }
    }

    /** As on a phone, an update for no widget (id 0) changes nothing. */
    @Implements(AppWidgetManager.class)
    public static class Home extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(int id, RemoteViews views) {
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                super.updateAppWidget(id, views);
            }
        }
    }

    /** n apps made from the sample's first one: com.example.app1 "App 1", ... */
    public static String apps(int n) throws Exception {
        String sample = JsonParser.parseString(Phone.sampleApps()).getAsJsonArray().get(0).toString();
        JsonArray apps = new JsonArray();
        for (int i = 1; i <= n; i++) {
            JsonObject app = JsonParser.parseString(sample.replace("com.example.chatter", "com.example.app" + i)
                    .replace("Chatter", "App " + i)).getAsJsonObject();
            app.addProperty("rating", 100 * (i % 5) + 50);
            apps.add(app);
        }
        return apps.toString();
    }

    /** Server with these data, config loaded and the terms accepted from the page. */
    public static MyApplication startAccepted(String config, String apps) throws Exception {
        MyApplication app = start(config, apps);
        accept(app);
        return app;
    }

    public static MyApplication start(String config, String apps) throws Exception {
        Phone.startServer(config, apps);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Phone.runUntil(() -> app.configManager.getConfig() != null);
        return app;
    }

    public static void accept(MyApplication app) {
        new AppTapJavascriptAPI(new WebView(app), app, "apptray", null).acceptTermsOfServiceNoReload();
        Phone.runUntil(() -> APIRequester.getAppTapUserID() != null);
    }

    /** The launcher puts the provider's widget (its initial layout) on the home screen and sizes it (dp; 0: not sized). */
    public static int place(Class<? extends AppWidgetProvider> provider, int widthDp, int heightDp) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA).metaData;
        XmlResourceParser xml = app.getResources().getXml(meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG) {
            // to the appwidget-provider element
        }
        int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
        if (widthDp > 0) {
            resize(id, widthDp, heightDp);
        }
        return id;
    }

    /** In portrait the launcher shows the min width and the max height. */
    public static void resize(int id, int widthDp, int heightDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, options);
    }

    /** Hands the enqueued work to the services in order, as the job scheduler would. */
    public static int runWork() {
        int count = 0;
        for (; !JobQueue.work.isEmpty(); count++) {
            Intent work = JobQueue.work.remove(0);
            Class<? extends WidgetService> cls = work.getComponent().getClassName().equals(FiveAppsWidgetService.class.getName())
                    ? FiveAppsWidgetService.class : WidgetService.class;
            Robolectric.buildService(cls).create().get().onHandleWork(work);
        }
        return count;
    }

    /** The view as the home screen shows it, null before the first update. */
    public static View view(int widgetId, int viewId) {
        View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
        return widget == null ? null : widget.findViewById(viewId);
    }

    public static String text(int widgetId, int viewId) {
        return String.valueOf(((TextView) view(widgetId, viewId)).getText());
    }

    public static boolean visible(int widgetId, int viewId) {
        return view(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    /** The user taps a view of the widget. */
    public static void click(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget refresh alarm of this provider, or null. */
    public static ShadowAlarmManager.ScheduledAlarm refreshAlarm(Class<?> provider) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent() != null
                        && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(provider.getName()))
                .findFirst().orElse(null);
    }

    public static long requests(String methodAndPath) {
        return Phone.server.requests().stream().filter(line -> line.startsWith(methodAndPath + " ")).count();
    }
}
