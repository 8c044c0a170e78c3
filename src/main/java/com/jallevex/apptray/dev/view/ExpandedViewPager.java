/*
 * Lets a page swipe start only at the edges, by reporting that the child can scroll everywhere
 * except the outer strips. setCurrentItem also remembers the previous position so that WebView
 * tabs, found by their Integer position tag, get matching visible and hidden notices.
 */
package com.jallevex.apptray.dev.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.jallevex.apptray.dev.model.AppTapWebViewClient;

/**
 * ViewPager that only lets pages be swiped from the edges and tells WebView tabs when they become visible or hidden.
 */
public class ExpandedViewPager extends ViewPager {

    public ExpandedViewPager(Context context) {
        super(context);
    }

    public ExpandedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For example, width 1000 gives dragArea 150: x=100 or x=900 returns false and the pager
     * swipes, while x from 150 to 850 returns true.
     */
    @Override
    public final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        int width = getWidth();

        // Touches outside the outer 15% on each side are left to the child.
        int dragArea = Math.round(width * 0.15f);
        return !(x < dragArea || x > width - dragArea);
    }

    ViewPager.OnPageChangeListener pageChangeListener = null;

    /**
     * -1 means no page has been selected yet, so the first call sends no hidden notice. Selecting
     * the current item again sends only the visible notice.
     */
    int lastItem = -1;

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);

        View tab = this.findViewWithTag(item);
        boolean isWebView = tab instanceof WebView;
        if (isWebView) {
            AppTapWebViewClient.sendOnTabVisible((WebView) tab);
        }

        if (lastItem != item && lastItem != -1) {
            View lastTab = this.findViewWithTag(lastItem);
            if (lastTab instanceof WebView) {
                AppTapWebViewClient.sendOnTabHidden((WebView) lastTab);
            }
        }

        lastItem = item;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
        super.setOnPageChangeListener(listener);
    }
}
