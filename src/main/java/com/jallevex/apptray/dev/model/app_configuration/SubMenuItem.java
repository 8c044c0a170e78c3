/*
 * Describes one sub-entry of a navigation menu by its id, title and default flag.
 */
package com.jallevex.apptray.dev.model.app_configuration;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SubMenuItem {

    String id;
    String title;
    /**
     * The JSON key "default" fills this field; being a boxed Boolean, it reads as null rather than
     * false when the key is absent.
     */
    @SerializedName("default")
    Boolean isDefault;

    public String getId() {

        return id;
    }

    public String getTitle() {

        return title;
    }

    public Boolean isDefault() {

        return isDefault;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void setIsDefault(Boolean isDefault) {

        this.isDefault = isDefault;
    }

    public void setTitle(String title) {

        this.title = title;
    }
}
