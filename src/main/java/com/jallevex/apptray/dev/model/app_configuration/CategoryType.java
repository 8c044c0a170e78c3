package com.jallevex.apptray.dev.model.app_configuration;

/**
 * One category of the config's category types ("id" and "display" in the JSON). It is stored in
 * preferences as its key value "id:display" and read back with the String constructor; categories
 * sort by display name.
 */
public class CategoryType implements Comparable<CategoryType> {
    private static final char SEPARATOR = ':';

    private String id;

    private String display;

    /**
     * Reads a key made by toKeyValue. The id ends at the first separator; a key without one is
     * both id and display.
     */
    public CategoryType(String keyValue) {
        int separator = keyValue.indexOf(SEPARATOR);
        this.id = separator < 0 ? keyValue : keyValue.substring(0, separator);
        this.display = separator < 0 ? keyValue : keyValue.substring(separator + 1);
    }

    public String getId() {
        return id;
    }

    public String getDisplay() {
        return display;
    }

    public String toKeyValue() {
        return id + SEPARATOR + display;
    }

    /**
     * Display names ignoring case, then ids.
     */
    @Override
    public int compareTo(CategoryType other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(display, other.display);
        return result != 0 ? result : id.compareTo(other.id);
    }
}
