/*
 * Read-only holder of server-supplied settings: request and page URL strings, the widget title and
 * call-out text, four minute intervals and a store-click flag. No setters or constructors are
 * declared, so each field keeps its Java default (null, 0 or false) unless it is filled from
 * inside the package or by reflection.
 */
package com.jallevex.apptray.dev.model.app_configuration;

@SuppressWarnings("unused")
public class DisplaySettings {


    String appsRequestURL;
    String installedAppsURL;
    String uninstalledAppsURL;
    String appDetailURL;
    String fullScreenURL;
    String widgetTitle;
    String widgetCallOutMessage;

    /**
     * Intervals are plain ints in minutes with no range check, and one that was never set reads as
     * 0.
     */
    int configurationUpdateIntervalMinutes;
    int wifiConfigurationUpdateIntervalMinutes;
    int widgetRefreshIntervalMinutes;
    int wifiWidgetRefreshIntervalMinutes;

    boolean tosAcceptAppClickToAppStore;

    /**
     * Held as a String, not a boolean, and returned unparsed, so null means the value was never
     * set.
     */
    String disableLocalytics;





    public String getAppDetailURL() {

        return appDetailURL;
    }

    public String getAppsRequestURL() {

        return appsRequestURL;
    }

    public int getConfigurationUpdateIntervalMinutes() {

        return configurationUpdateIntervalMinutes;
    }

    public String getDisableLocalytics() {

        return disableLocalytics;
    }

    public String getFullScreenURL() {

        return fullScreenURL;
    }

    public String getInstalledAppsURL() {

        return installedAppsURL;
    }
    public boolean getTosAcceptAppClickToAppStore() {

        return tosAcceptAppClickToAppStore;
    }

    public String getUninstalledAppsURL() {

        return uninstalledAppsURL;
    }

    public String getWidgetCallOutMessage() {

        return widgetCallOutMessage;
    }

    public int getWidgetRefreshIntervalMinutes() {

        return widgetRefreshIntervalMinutes;
    }

    public String getWidgetTitle() {

        return widgetTitle;
    }

    public int getWifiConfigurationUpdateIntervalMinutes() {

        return wifiConfigurationUpdateIntervalMinutes;
    }
    public int getWifiWidgetRefreshIntervalMinutes() {

        return wifiWidgetRefreshIntervalMinutes;
    }
}
