/*
 * Holds the script and URL strings used for search, with plain getters and setters and no checks.
 */
package com.jallevex.apptray.dev.model.app_configuration;

@SuppressWarnings("unused")
public class Search {

    String js;
    String url;



    public String getJs() {

        return js;
    }

    public String getUrl() {

        return url;
    }

    public void setJs(String js) {

        this.js = js;
    }

    public void setUrl(String url) {

        this.url = url;
    }


}
