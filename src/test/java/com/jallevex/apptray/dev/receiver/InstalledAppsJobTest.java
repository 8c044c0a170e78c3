/*
 * Places a widget over twelve sample apps, installs one that the widget shows, and sends package
 * broadcasts straight to the receiver. It checks the event-bus postings, the widget job that
 * refetches recommendations with the installed package, and the installed and uninstalled reports.
 * A removal of an app the widget doesn't show and a replacing add must queue no widget work.
 */
package com.jallevex.apptray.dev.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.Phone;
import com.jallevex.apptray.dev.events.AppStatus;
import com.jallevex.apptray.dev.widget.WidgetProvider;
import com.jallevex.apptray.dev.widget.Widgets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** J13: installs and removals are reported and posted; a widget showing the installed app reloads without it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Widgets.JobQueue.class, Widgets.Home.class})
public class InstalledAppsJobTest {
    // onEvent fills this list while it is registered: index 0 is the install and index 1 the
    // removal.
    private final List<AppStatus> posted = new ArrayList<>();

    // The bus finds this handler by the method name given to register, so it must stay public and
    // keep this name.
    public void onEvent(AppStatus status) {
        posted.add(status);
    }

    @Test
    public void installedAppIsReportedAndLeavesTheWidget() throws Exception {
        MyApplication app = Widgets.startAccepted(Phone.sampleConfig(), Widgets.apps(12));
        // Later checks read the placed widget's cells through the id it returns.
        int id = Widgets.place(WidgetProvider.class, 320, 250);
        Widgets.runWork();
        // Before the install, the r1c3txt cell shows App 3.
        Phone.runUntil(() -> Widgets.text(id, R.id.r1c3txt).equals("App 3"));
        // Registration comes after the widget has settled, so only events from the broadcasts
        // below are recorded.
        EventBus.getDefault().register(this, "onEvent");

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app3";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        // The package is installed into the shadow package manager before the broadcast, so the
        // receiver finds it present.
        shadowOf(app.getPackageManager()).installPackage(installed);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.app3", false);
        // broadcast idles the main looper, so the event has already been posted when this check
        // runs.
        assertTrue(posted.get(0).installed);
        assertEquals("com.example.app3", posted.get(0).appID);
        // Exactly one job is queued by the install. After it runs, the cell moves to App 4 and the
        // recommendations request names the installed package.
        assertEquals(1, Widgets.runWork());
        Phone.runUntil(() -> Widgets.text(id, R.id.r1c3txt).equals("App 4"));
        assertTrue(Phone.request("GET /api/1/recommendations").contains("installedApps=com.example.app3"));
        // The installed report can leave after the widget work, so it is waited for before it is
        // read.
        Phone.runUntil(() -> Phone.received("POST /api/1/apps/installed"));
        assertTrue(Phone.request("POST /api/1/apps/installed").endsWith("&packageName=com.example.app3"));

        // A removed app the widget doesn't show is reported without a reload; an update is no install.
        broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.gone", false);
        // With replacing set to true, the add is an update. The size check that follows shows it
        // posts no event.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.app5", true);
        assertEquals(2, posted.size());
        assertFalse(posted.get(1).installed);
        // Zero jobs: neither removing an app the widget doesn't show nor the update queues a
        // reload.
        assertEquals(0, Widgets.runWork());
        Phone.runUntil(() -> Phone.received("POST /api/1/apps/uninstalled"));
        assertTrue(Phone.request("POST /api/1/apps/uninstalled").endsWith("&packageName=com.example.gone"));
        // A single installed report means the update was not reported as an install.
        assertEquals(1, Widgets.requests("POST /api/1/apps/installed"));
    }

    /** Robolectric registers manifest receivers without their data schemes: the package broadcast is addressed to it. */
    private static void broadcast(String action, String pkg, boolean replacing) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing)
                .setComponent(new ComponentName(app, InstalledAppsReceiver.class)));
        // Idling delivers the broadcast before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
