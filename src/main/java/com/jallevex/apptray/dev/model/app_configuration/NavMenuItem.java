/*
 * Describes one navigation menu entry, with an optional list of sub-entries and a default flag. It
 * can be built empty and filled through setters, or built from four of its values.
 */
package com.jallevex.apptray.dev.model.app_configuration;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class NavMenuItem {

    String id;
    String title;
    String icon;
    String item;
    String nativePageID;
    List<SubMenuItem> subMenu;
    /**
     * Maps the JSON key "default", which is a Java keyword, onto this field; the boxed Boolean
     * stays null when the key is absent.
     */
    @SerializedName("default")
    Boolean isDefault;

    public NavMenuItem() {}

    /**
     * Leaves item, subMenu and isDefault null.
     */
    public NavMenuItem(String id, String title, String icon, String nativePageID) {

        this.id = id;
        this.title = title;
        this.icon = icon;
        this.nativePageID = nativePageID;
    }

    public String getIcon() {

        return icon;
    }

    public String getId() {

        return id;
    }

    public String getItem() {

        return item;
    }

    public String getNativePageID() {

        return nativePageID;
    }

    public List<SubMenuItem> getSubMenu() {

        return subMenu;
    }

    public String getTitle() {

        return title;
    }

    /**
     * May return null, so unboxing the result directly in a condition throws NullPointerException.
     */
    public Boolean isDefault() {

        return isDefault;
    }


    public void setIcon(String icon) {

        this.icon = icon;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void setIsDefault(Boolean isDefault) {

        this.isDefault = isDefault;
    }

    public void setItem(String item) {

        this.item = item;
    }

    public void setNativePageID(String nativePageID) {

        this.nativePageID = nativePageID;
    }

    public void setSubMenu(List<SubMenuItem> subMenu) {

        this.subMenu = subMenu;
    }

    public void setTitle(String title) {

        this.title = title;
    }
}
