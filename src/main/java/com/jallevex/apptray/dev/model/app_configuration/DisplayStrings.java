/*
 * Holds two widget display texts, readable as public fields or through getters.
 */
package com.jallevex.apptray.dev.model.app_configuration;

public class DisplayStrings {

    public String widgetTitle;

    public String widgetCallout;

    public String getWidgetCallout() {
        return widgetCallout;
    }

    public String getWidgetTitle() {
        return widgetTitle;
    }
}
