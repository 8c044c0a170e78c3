/*
 * A FrameLayout base that exposes a view model and, on attach, binds itself to the lifecycle of
 * its host context. onAttachedToWindow accepts only a context that is itself a LifecycleOwner and
 * throws MissingOwnerException otherwise. It then passes the owner to observeLifecycle through a
 * cast to VideoFeedView, so the instance must be a VideoFeedView.
 */
package com.velsalin.fireworklibrary.mvvm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.velsalin.fireworklibrary.exceptions.MissingOwnerException;
import com.velsalin.fireworklibrary.views.VideoFeedView;

public abstract class MvvmFrameLayout<T> extends FrameLayout {

    public MvvmFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getViewModel();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        LifecycleOwner owner;
        Context context = getContext();
        if (context instanceof LifecycleOwner) {
            owner = (LifecycleOwner) context;
        } else {
            owner = null;
        }
        // The context is not unwrapped, so a wrapper around an activity counts as having no owner
        // and the attach fails.
        if (owner == null) {
            throw new MissingOwnerException(null, 1);
        } else {
            ((VideoFeedView) this).observeLifecycle(owner);
        }
    }
}
