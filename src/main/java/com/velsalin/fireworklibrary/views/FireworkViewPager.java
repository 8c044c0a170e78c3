/*
 * A ViewPager whose swiping can be switched off and whose paging can be made vertical. In vertical
 * mode, each touch event passes through TouchHelper.redirect around the superclass handling, and a
 * VerticalPageTransformer is installed. With swiping off, both touch methods return false, so the
 * pager neither intercepts nor consumes touches.
 */
package com.velsalin.fireworklibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.velsalin.fireworklibrary.ui.VerticalPageTransformer;
import com.viewpager.vertical.touch.TouchHelper;

public final class FireworkViewPager extends ViewPager {
    /**
     * Starts enabled; setSwipeEnabled and setPagingEnabled both write this same flag.
     */
    private boolean swipeEnabled = true;
    private boolean isVertical;

    public FireworkViewPager(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean getSwipeEnabled() {
        return this.swipeEnabled;
    }

    public final void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled=swipeEnabled;
    }

    public final void setPagingEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    // 1 selects horizontal paging, 2 vertical paging; other values are ignored
    public final void setOrientation(int mineOrientation) {
        switch (mineOrientation) {
            case 1:
                this.isVertical = false;
                break;
            case 2:
                this.isVertical = true;
                // The transformer is installed only here, so switching back to 1 stops the touch
                // redirection but leaves the vertical transformer in place.
                this.setPageTransformer(true, (ViewPager.PageTransformer)(new VerticalPageTransformer()));
                break;
        }

    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        if (swipeEnabled) {
            if (this.isVertical) {
                // Intercept passes the event through redirect both before and after the superclass
                // call, so it leaves this method having been redirected twice.
                TouchHelper.redirect(this, event);
            }

            boolean intercepted = super.onInterceptTouchEvent(event);
            if (this.isVertical) {
                TouchHelper.redirect(this, event);
            }

            return intercepted;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (swipeEnabled) {
            if (this.isVertical) {
                // Unlike intercept, touch handling calls redirect only before the superclass call.
                TouchHelper.redirect(this, event);
            }

            boolean handled = super.onTouchEvent(event);
            return handled;
        } else {
            return false;
        }
    }
}
