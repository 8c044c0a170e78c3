/*
 * Describes one category section with its items, title, types and URL and JS templates.
 * ConfigManager turns the types of the apps and games sections into sorted sets of key values and
 * stores them in preferences.
 */
package com.jallevex.apptray.dev.model.app_configuration;

import java.util.List;

public class Category {
     List<String> items;
     String jsTemplate;
     String title;
     /**
      * May be null, in which case ConfigManager stores an empty key set for this section.
      */
     List<CategoryType> types;
     String urlTemplate;

     public List<String> getItems() {
          return items;
     }

     public String getJsTemplate() {
          return jsTemplate;
     }

     public String getTitle() {
          return title;
     }

     public List<CategoryType> getTypes() {
          return types;
     }

     public String getUrlTemplate() {
          return urlTemplate;
     }

     public void setItems( List<String> items ) {
          this.items = items;
     }

     public void setJsTemplate( String jsTemplate ) {
          this.jsTemplate = jsTemplate;
     }

     public void setTitle( String title ) {
          this.title = title;
     }

     public void setTypes( List<CategoryType> types ) {
          this.types = types;
     }

     public void setUrlTemplate( String urlTemplate ) {
          this.urlTemplate = urlTemplate;
     }
}
