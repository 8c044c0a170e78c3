/*
 * Holds the full-screen page setup: URL and script templates, a navigation menu, search settings
 * and a hide-menu flag. The URL getter adapts its template to the build's proxy setting before
 * returning it.
 */
package com.jallevex.apptray.dev.model.app_configuration;

import com.jallevex.apptray.dev.model.build.BuildParams;

import java.util.List;

@SuppressWarnings("unused")
public class FullApp {

    String jsTemplate;
    String urlTemplate;
    boolean hideMenu;
    List<NavMenuItem> menu;
    Search search;



    public boolean getHideMenu() {

        return hideMenu;
    }

    public String getJsTemplate() {

        return jsTemplate;
    }

    public List<NavMenuItem> getMenu() {

        return menu;
    }

    public Search getSearch() {

        return search;
    }

    public String getUrlTemplate() {

        // When the build names a proxy host, String.replace rewrites every "https:" in the
        // template to "http:", not just the leading scheme, so the template must be non-null at
        // that point.
        if (BuildParams.inst.getHTTPProxyHost() != null) {

            return urlTemplate.replace("https:", "http:");
        }

        return urlTemplate;
    }

    public void setJsTemplate(String jsTemplate) {

        this.jsTemplate = jsTemplate;
    }

    public void setMenu(List<NavMenuItem> menu) {

        this.menu = menu;
    }

    public void setSearch(Search search) {

        this.search = search;
    }

    public void setUrlTemplate(String urlTemplate) {

        this.urlTemplate = urlTemplate;
    }
}
