/*
 * Holds one trigger type's name and its auto-dismiss time in seconds, which is 0 when unset.
 */
package com.jallevex.apptray.dev.model.app_configuration;

@SuppressWarnings("unused")
public class DisplayTriggerType {

    private int autoDismissTimeSeconds;

    private String type;

    public int getAutoDismissTimeSeconds() {
        return autoDismissTimeSeconds;
    }

    public String getType() {
        return type;
    }
}
