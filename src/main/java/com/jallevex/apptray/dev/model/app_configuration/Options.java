/*
 * Mutable holder for one option entry: an id, a native page id and a list of item strings, each
 * exposed as a public field plus getter and setter.
 */
package com.jallevex.apptray.dev.model.app_configuration;

import java.util.List;

public class Options {

    public String id;

    public String nativePageID;

    public List<String> items;

    public void setId(String id) {
        this.id = id;
    }

    public void setNativePageID(String nativePageID) {
        this.nativePageID = nativePageID;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public String getId() {
        return id;
    }

    public String getNativePageID() {
        return nativePageID;
    }

    public List<String> getItems() {
        return items;
    }
}
