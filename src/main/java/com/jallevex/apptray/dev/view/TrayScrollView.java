/*
 * Builds one square icon per app inside a horizontal LinearLayout, tags each icon with its App and
 * keeps at most one highlighted. Icon clicks go through selectApp, where the listener can refuse
 * the highlight. Scrolling, layout and notifyIfVisible(true) recompute which icons meet the
 * visible area and compare their ids with the last report. setApps and notifyIfVisible reset that
 * id set so the next check reports again.
 */
package com.jallevex.apptray.dev.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.model.widget.App;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Horizontal row of app icons. Reports the apps whose icons intersect the visible area, taps on
 * an icon, taps on the row itself and cleared selections to its listener. The listener
 * de-duplicates impressions; this view only reports when the visible set changes.
 */
public class TrayScrollView extends HorizontalScrollView {

    public interface TrayScrollListener {
        void onTrayClicked();

        /**
         * Receives the visible apps in row order, left to right, whenever their id set differs
         * from the last report.
         */
        void onVisibleAppsChanged(List<App> visibleApps);

        /**
         * Returning false leaves the current highlight unchanged. Returning true, or having no
         * listener at all, lets selectApp highlight the app.
         */
        boolean onAppSelected(App app);

        void onSelectionCleared();
    }

    private TrayScrollListener listener;
    private LinearLayout container;
    /**
     * Width and height of each icon in pixels, taken from tray_height so the icons fill the row;
     * it is also substituted into image links.
     */
    private final int itemSize;
    private final GestureDetector gestureDetector;

    private App selectedApp;
    private boolean trayVisible = false;
    /**
     * Ids from the last visibility report. It is emptied whenever the apps are replaced or the
     * tray is shown or hidden, so the next check reports again.
     */
    private Set<String> visibleIds = new HashSet<String>();

    public TrayScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        itemSize = getResources().getDimensionPixelSize(R.dimen.tray_height);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The row's width wraps its icons, so it can grow past the view's width and scroll; its
        // height fills the view.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // Taps that no icon consumed are taps on the tray itself.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                if (listener != null) {
                    listener.onTrayClicked();
                }
                return true;
            }
        });
    }

    public void setAppTrayListener(TrayScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the icons. The selected app, if any, is highlighted without calling the listener.
     */
    public void setApps(List<App> apps, App selected) {
        container.removeAllViews();
        visibleIds = new HashSet<String>();
        selectedApp = null;
        // 8 dp converted to pixels; for example, at density 2.0 each side of the itemSize square
        // gets 16 px of padding.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (final App app : apps) {
            ImageView icon = new ImageView(getContext());
            icon.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
            icon.setPadding(padding, padding, padding, padding);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setTag(app);
            icon.setContentDescription(app.getTitle());
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectApp(app);
                }
            });
            if (app.getImageLink() != null) {
                // The link's {iconSize} placeholder becomes itemSize; for example, a 144 px row
                // turns it into 144. An app without an image link keeps an empty icon.
                String url = app.getImageLink().replace("{iconSize}", String.valueOf(itemSize));
                Picasso.with(getContext()).load(url).into(icon);
            }
            container.addView(icon);
        }
        if (selected != null) {
            highlight(selected);
        }
    }

    /**
     * Highlights the app and tells the listener, which fills the banner or opens the details.
     */
    public void selectApp(App app) {
        if (listener == null || listener.onAppSelected(app)) {
            highlight(app);
        }
    }

    public void clearSelection() {
        // Read before highlight(null) resets selectedApp, so the listener hears only of a real
        // change.
        boolean hadSelection = selectedApp != null;
        highlight(null);
        if (hadSelection && listener != null) {
            listener.onSelectionCleared();
        }
    }

    /**
     * Called with true once the tray is on screen, which reports the apps visible now, and with
     * false once it is hidden, which stops reports until the next reveal.
     */
    public void notifyIfVisible(boolean visible) {
        trayVisible = visible;
        visibleIds = new HashSet<String>();
        if (visible) {
            checkVisibleApps();
        }
    }

    private void highlight(App app) {
        // Cleared first so that it ends up null if no icon matches, for example when the app is
        // not in the row.
        selectedApp = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            View item = container.getChildAt(i);
            App itemApp = (App) item.getTag();
            boolean selected = app != null && sameApp(itemApp, app);
            if (selected) {
                selectedApp = itemApp;
            }
            item.setSelected(selected);
            item.setBackgroundColor(selected ? getResources().getColor(R.color.accent) : Color.TRANSPARENT);
        }
    }

    private static boolean sameApp(App a, App b) {
        if (a == b) return true;
        // An app without an id matches only itself. Ids are compared with equals, so two App
        // objects with the same id count as one app.
        return a.getId() != null && a.getId().equals(b.getId());
    }

    private void checkVisibleApps() {
        if (!trayVisible || listener == null) {
            return;
        }
        Rect visibleArea = new Rect();
        // getDrawingRect gives the visible area offset by the current scroll. That puts it in the
        // same coordinates as the icon bounds built from the container's and the icon's positions.
        getDrawingRect(visibleArea);
        List<App> visibleApps = new ArrayList<App>();
        Set<String> ids = new HashSet<String>();
        Rect itemRect = new Rect();
        for (int i = 0; i < container.getChildCount(); i++) {
            View item = container.getChildAt(i);
            itemRect.set(container.getLeft() + item.getLeft(), container.getTop() + item.getTop(),
                    container.getLeft() + item.getRight(), container.getTop() + item.getBottom());
            // Any overlap counts, so an icon with a single pixel on screen is reported as visible.
            if (Rect.intersects(visibleArea, itemRect)) {
                App app = (App) item.getTag();
                visibleApps.add(app);
                ids.add(app.getId());
            }
        }
        // The same ids in any order mean no report, so scrolling that changes no icon's visibility
        // does not repeat it.
        if (!ids.equals(visibleIds)) {
            visibleIds = ids;
            listener.onVisibleAppsChanged(visibleApps);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkVisibleApps();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        checkVisibleApps();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector only watches the events and its result is ignored, so the scroll view still
        // handles scrolling and flinging.
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
