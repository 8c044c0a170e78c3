/*
 * Records one app package, whether it is installed, and a long timestamp stored as given.
 */
package com.jallevex.apptray.dev.model.device;

public class Application {

    private String appPackage;
    private boolean installed;
    private long timestamp;

    public String getAppPackage() {

        return appPackage;
    }

    public long getTimestamp() {

        return timestamp;
    }

    public boolean isInstalled() {

        return installed;
    }

    public void setAppPackage(String appPackage) {

        this.appPackage = appPackage;
    }

    public void setInstalled(boolean installed) {

        this.installed = installed;
    }

    public void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    @Override
    public String toString() {

        // Yields a form such as Application{appPackage='p', installed=true, timestamp=0}; a null
        // package prints as 'null'.
        return "Application{" +
                "appPackage='" + appPackage + '\'' +
                ", installed=" + installed +
                ", timestamp=" + timestamp +
                '}';
    }
}
