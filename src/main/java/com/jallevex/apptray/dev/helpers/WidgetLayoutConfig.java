package com.jallevex.apptray.dev.helpers;

/**
 * What a home screen widget shows at its current size, as decided by WidgetLayoutCalculator.
 */
public class WidgetLayoutConfig {
    /** App rows shown: 0, 1 or 2 (top_row, bottom_row). */
    public final int rowCount;
    public final boolean showBanner;
    public final boolean showViewMoreCallout;
    /** Rows share the height with the title bar: no row paddings and smaller app names. */
    public final boolean reducedRows;
    /** The small title bar (buttons only) replaces the one with the title text. */
    public final boolean compact;

    public WidgetLayoutConfig(int rowCount, boolean showBanner, boolean showViewMoreCallout,
                              boolean reducedRows, boolean compact) {
        this.rowCount = rowCount;
        this.showBanner = showBanner;
        this.showViewMoreCallout = showViewMoreCallout;
        this.reducedRows = reducedRows;
        this.compact = compact;
    }

    @Override
    public String toString() {
        return "WidgetLayoutConfig{rowCount=" + rowCount + ", showBanner=" + showBanner
                + ", showViewMoreCallout=" + showViewMoreCallout + ", reducedRows=" + reducedRows
                + ", compact=" + compact + '}';
    }
}
