/*
 * Keeps a set of feature names in shared preferences that want to hear when connectivity returns,
 * and toggles the ConnectivityChangeReceiver component so it is explicitly enabled when a name is
 * added and disabled once the set becomes empty. refreshServices() reads the same set and, if the
 * network is up, starts the config fetch service and reloads enabled home-screen widgets for the
 * names it recognises. The remaining methods are stateless queries of the active network through
 * ConnectivityManager.
 */
package com.jallevex.apptray.dev.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.jallevex.apptray.dev.events.OpenEvent;

import de.greenrobot.event.EventBus;
import com.jallevex.apptray.dev.receiver.ConfigFetchService;
import com.jallevex.apptray.dev.receiver.ConnectivityChangeReceiver;
import com.jallevex.apptray.dev.widget.FiveAppsWidgetProvider;
import com.jallevex.apptray.dev.widget.WidgetProvider;

import java.util.HashSet;
import java.util.Set;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Registers a feature to be notified if/when network connectivity comes back
     * @param ctx <code>Context</code> to use
     * @param serviceName Name of the service to register
     */
    public static void addFeature(Context ctx, String serviceName){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> connectivityListeners = AppPreferences.getNetworkConnectivityChangeListeners(prefs);
        // A null set means nothing has been stored yet, so a new one is started; adding a name
        // already present changes nothing.
        if (connectivityListeners == null){
            connectivityListeners = new HashSet<>();
        }
        connectivityListeners.add(serviceName);
        AppPreferences.setNetworkConnectivityChangeListeners(prefs, connectivityListeners);

        // Because isConnectivityReceiverEnabled counts only the explicit enabled state, a receiver
        // still in its default manifest state is also switched to explicitly enabled here.
        if (!isConnectivityReceiverEnabled(ctx)) { // Turn on network listener now that we asked to be notified of a service
            setConnectivityReceiverEnabled(ctx, true);
        }
    }

    /**
     * Changes the manifest receiver's enabled state at runtime; DONT_KILL_APP keeps the running
     * app process alive while the setting changes.
     */
    private static void setConnectivityReceiverEnabled(Context ctx, boolean isEnabled){
        ComponentName receiver = new ComponentName(ctx, ConnectivityChangeReceiver.class);
        PackageManager pm = ctx.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * True only for COMPONENT_ENABLED_STATE_ENABLED; the default state, which falls back to the
     * manifest, counts as not enabled here, as does disabled.
     */
    private static boolean isConnectivityReceiverEnabled(Context ctx){
        ComponentName receiver = new ComponentName(ctx, ConnectivityChangeReceiver.class);
        PackageManager pm = ctx.getPackageManager();

        int status = pm.getComponentEnabledSetting(receiver);
        return status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void removeFeature(Context ctx, String serviceName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> connectivityListeners = AppPreferences.getNetworkConnectivityChangeListeners(prefs);
        // Removing an absent name is harmless; when no set was stored, an empty set is written
        // instead.
        if (connectivityListeners != null) {
            connectivityListeners.remove(serviceName);
        } else {
            connectivityListeners = new HashSet<>();
        }
        AppPreferences.setNetworkConnectivityChangeListeners(prefs, connectivityListeners);

        // The receiver is disabled only when the set is empty and it is explicitly enabled; one
        // still in its default state is left as it is.
        if (connectivityListeners.isEmpty() && isConnectivityReceiverEnabled(ctx)) { // Turn off network listener now that none of the services need it
            setConnectivityReceiverEnabled(ctx, false);
        }
    }

    /**
     * Same check as isNetworkAvailable, plus the active network must be of Wi-Fi type; a connected
     * mobile network gives false.
     */
    public static boolean isOnWifi(Context ctx){
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        return info != null
                && info.isConnected()
                && ConnectivityManager.TYPE_WIFI == info.getType();
    }

    /**
     * Returns "UNKNOWN" when no ConnectivityManager is available, an exception is thrown or the
     * type is unmapped, "NOT_CONNECTED" when no network is active or connected, otherwise the type
     * name, e.g. a connected Wi-Fi network gives "WIFI".
     */
    public static String getConnectionType(Context context) {
        String result = "UNKNOWN";

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return result;
            }

            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return "NOT_CONNECTED";
            }

            int type = ni.getType();
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    return "MOBILE";
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_WIMAX:
                    return "WIMAX";
                case ConnectivityManager.TYPE_BLUETOOTH:
                    return "BLUETOOTH";
                case ConnectivityManager.TYPE_DUMMY:
                    return "DUMMY";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ETHERNET";
                case ConnectivityManager.TYPE_VPN:
                    return "VPN";
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    return "MOBILE_DUN";
                default:
                    return "UNKNOWN";
            }
        } catch (Exception ex) {
            //Exceptions are suppressed; the connection type is reported as unknown
        }

        return result;
    }

    /**
     * Requests the registered auto-refresh services to refresh when the network is available,
     * then posts an <code>OpenEvent</code>.
     * @param ctx <code>Context</code> to use
     */
    public static void refreshServices(Context ctx){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> connectivityListeners = AppPreferences.getNetworkConnectivityChangeListeners(prefs);
        // While no set has been stored nothing happens, not even the OpenEvent; with a stored set
        // the event is posted even when offline.
        if (connectivityListeners != null) {
            if(NetworkUtils.isNetworkAvailable(ctx)) {
                // These names must match those passed to addFeature; they are only read, so each
                // stays registered after a refresh.
                if (connectivityListeners.contains("configManager")) {
                    WakefulBroadcastReceiver.startWakefulService(ctx, new Intent(ctx, ConfigFetchService.class));
                }
                if (connectivityListeners.contains("widgetService")) {
                    final SharedPreferences widgetPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                    // Each enabled widget kind gets its own reload broadcast, sent explicitly to
                    // its provider with the "auto_refresh" category.
                    if (AppPreferences.isHomescreenWidgetEnabled(widgetPrefs)) {
                        Intent widgetUpdate = new Intent("ACTION_RELOAD_WIDGET", null, ctx, WidgetProvider.class);
                        widgetUpdate.addCategory("auto_refresh");
                        ctx.sendBroadcast(widgetUpdate);
                    }
                    if (AppPreferences.is5AppsWidgetEnabled(widgetPrefs)) {
                        Intent widgetUpdate = new Intent("ACTION_RELOAD_WIDGET", null, ctx, FiveAppsWidgetProvider.class);
                        widgetUpdate.addCategory("auto_refresh");
                        ctx.sendBroadcast(widgetUpdate);
                    }
                }
            }
            EventBus.getDefault().post(new OpenEvent());
        }
    }

}
