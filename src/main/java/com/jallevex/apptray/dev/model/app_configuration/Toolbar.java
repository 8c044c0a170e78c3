/*
 * Groups the display settings, the trigger types and the trigger entries into one read-only object
 * with no setters.
 */
package com.jallevex.apptray.dev.model.app_configuration;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class Toolbar {

    DisplaySettings displaySettings;
    List<DisplayTriggerType> displayTriggerTypes;
    /**
     * The JSON key "displayTriggers" fills this field even though its Java name differs.
     */
    @SerializedName("displayTriggers")
    List<TriggerDisplay> triggerDisplays;

    public DisplaySettings getDisplaySettings() {

        return displaySettings;
    }

    public List<DisplayTriggerType> getDisplayTriggerTypes() {

        return displayTriggerTypes;
    }

    public List<TriggerDisplay> getTriggerDisplays() {

        return triggerDisplays;
    }
}
