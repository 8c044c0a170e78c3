/*
 * Holds a row count and a list of display items, each with content, a type and a repeating flag.
 */
package com.jallevex.apptray.dev.model.widget;

import java.util.List;

public class Display {

    //    items	array of objects	Items
//    rows
    List<DisplayItem> items;
    int rows;

    public List<DisplayItem> getItems() { return items; }
    public void setItems(List<DisplayItem> items) { this.items = items; }

    public int getRows() { return rows; }
    public void setRows(int rows) { this.rows = rows; }

    /**
     * A non-static inner class, so each DisplayItem holds a reference to an enclosing Display and
     * cannot be built without one.
     */
    class DisplayItem {
        String content, type;
        boolean repeating;

        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        public boolean isRepeating() { return repeating; }
        public void setRepeating(boolean repeating) { this.repeating = repeating; }

    }
}
