/*
 * A ViewGroup that places children left to right and wraps to a new line when the next child would
 * pass the width. onMeasure measures each visible child, stores the tallest height as lineHeight,
 * and counts wraps to size itself. onLayout then steps down by that stored lineHeight plus the
 * gutter on each wrap, so it depends on a prior measure pass. setGutterSpace requests a new
 * layout, but setGutter_space only stores the value.
 */
package com.velsalin.fireworklibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsalin.fireworklibrary.R;

public final class FlowLayout extends ViewGroup {
    /**
     * Overwritten on every measure pass, so a value from setLineHeight lasts only until the next
     * onMeasure.
     */
    private int lineHeight;
    private int gutter_space;

    public FlowLayout(@NonNull Context context) {
        this(context, (AttributeSet)null, 0);
    }

    public FlowLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The gutter starts from the fw_gutter_space dimension.
        this.gutter_space = context.getResources().getDimensionPixelSize(R.dimen.fw_gutter_space);
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    public final void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public final int getGutter_space() {
        return gutter_space;
    }

    public final void setGutter_space(int presentGap) {
        this.gutter_space = presentGap;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = this.getChildCount();
        // The row width here is the full width of the view, padding included.
        int width = r - l;
        int xPos = this.getPaddingLeft();
        int yPos = this.getPaddingTop();
        if (childCount > 0) {
            int i = 0;

            do {
                int j = i++;
                View childView = this.getChildAt(j);
                // 8 is View.GONE; gone children take no space, while invisible ones still do.
                if (childView.getVisibility() != 8) {
                    int childWidth = childView.getMeasuredWidth();
                    int childHeight = childView.getMeasuredHeight();
                    // wrap to the next line when the child does not fit
                    if (xPos + childWidth > width) {
                        xPos = this.getPaddingLeft();
                        // Every line steps by the same lineHeight, the tallest child overall, not
                        // the height of the line just placed.
                        yPos += this.lineHeight + this.gutter_space;
                    }

                    int bottom = yPos + childHeight;
                    childView.layout(xPos, yPos, xPos + childWidth, bottom);
                    // A gutter is added after each child, including the last one on a line.
                    xPos += childWidth + this.gutter_space;
                }
            } while(i < childCount);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed from the available width, and this same value is reported as the
        // measured width.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingLeft() - this.getPaddingRight();
        int childCount = this.getChildCount();
        int xPos = this.getPaddingLeft();
        int yPos = this.getPaddingTop();
        int maxHeight = 0;
        int measuredLineHeight = 0;
        int wraps = 0;
        if (childCount > 0) {
            int i = 0;

            do {
                int j = i++;
                View childView = this.getChildAt(j);
                if (childView.getVisibility() != 8) {
                    // Like onLayout, every line is as tall as the tallest child overall, so a wrap
                    // only counts the line here and adds its gutter.
                    this.measureChild(childView, widthMeasureSpec, heightMeasureSpec);
                    maxHeight = Math.max(maxHeight, childView.getMeasuredHeight());
                    int childWidthMS = childView.getMeasuredWidth();
                    // A child wider than the row wraps even when it is the first child, so it adds
                    // a line of its own.
                    if (xPos + childWidthMS > sizeWidth) {
                        xPos = this.getPaddingLeft();
                        // Only the gutters build up in yPos here; the line heights are added once
                        // at the end.
                        yPos += this.gutter_space;
                        wraps++;
                    }

                    xPos += childWidthMS + this.gutter_space;
                }
            } while(i < childCount);

            measuredLineHeight = maxHeight;
        }

        this.lineHeight = measuredLineHeight;
        // Example: padding top 0, gutter 10, tallest child 40, two wraps gives yPos 20 and a
        // height of 40*3+20 = 140. With no visible children, the height is just the top padding.
        this.setMeasuredDimension(sizeWidth, measuredLineHeight * (wraps + 1) + yPos);
    }

    public final void setGutterSpace(int value) {
        this.gutter_space = value;
        // Requests a new layout, so the new gutter takes effect on the next measure and layout
        // pass.
        this.requestLayout();
    }
}
