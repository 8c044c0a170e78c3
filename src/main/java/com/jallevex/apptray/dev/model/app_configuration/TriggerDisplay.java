/*
 * Describes one display trigger: its identity, type, trigger text, two time strings, an interval
 * in minutes and whether it starts enabled. Every field has a setter, so an entry can be built or
 * changed in code as well as read.
 */
package com.jallevex.apptray.dev.model.app_configuration;

@SuppressWarnings("unused")
public class TriggerDisplay {

    String id;
    String name;
    String type;
    /**
     * Both time values are kept as raw strings, and nothing here parses them or checks their
     * format.
     */
    String time;
    String clientTime;
    String trigger;
    /**
     * These primitive fields default to false and 0 when never set, while the string fields stay
     * null.
     */
    boolean onByDefault;
    int intervalMinutes;

    public String getClientTime() {

        return clientTime;
    }

    public String getId() {

        return id;
    }

    public int getIntervalMinutes() {

        return intervalMinutes;
    }

    public String getName() {

        return name;
    }

    public String getTime() {

        return time;
    }

    public String getTrigger() {

        return trigger;
    }

    public String getType() {

        return type;
    }

    public boolean isOnByDefault() {

        return onByDefault;
    }

    public void setClientTime(String clientTime) {

        this.clientTime = clientTime;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void setIntervalMinutes(int intervalMinutes) {

        this.intervalMinutes = intervalMinutes;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setOnByDefault(boolean onByDefault) {

        this.onByDefault = onByDefault;
    }

    public void setTime(String time) {

        this.time = time;
    }

    public void setTrigger(String trigger) {

        this.trigger = trigger;
    }

    public void setType(String type) {

        this.type = type;
    }
}
