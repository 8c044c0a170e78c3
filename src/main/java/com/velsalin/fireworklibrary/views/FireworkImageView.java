/*
 * An image view that loads a URL with Glide and records when a load succeeds. setRadius stores a
 * radius and, when it truncates to a positive int, adds a center crop plus rounded corners to the
 * stored RequestOptions. setImageUrl applies those options only on that rounded path. On both
 * paths a listener sets imageLoaded to true on success and returns false, so Glide still updates
 * the view as it normally would.
 */
package com.velsalin.fireworklibrary.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public final class FireworkImageView extends AppCompatImageView {

    @Nullable
    private String thumbnailUrl;
    /**
     * Set to true by the load listeners and never cleared by setImageUrl, so once one load
     * succeeds it stays true for later URLs until setImageLoaded(false) is called.
     */
    private boolean imageLoaded;
    /**
     * Always compared after truncation to int, so a radius of 0.9 counts as no radius.
     */
    private float radius;
    @NonNull
    private RequestOptions requestOptions;

    public FireworkImageView(@NonNull Context context) {
        this(context, null, 0);
    }

    public FireworkImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FireworkImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        requestOptions = new RequestOptions();
    }

    public final void setImageUrl(@Nullable String url) {
        // Clears the current drawable first, so the previous image is not shown while the new
        // request runs.
        setImageResource(0);
        this.thumbnailUrl = url;
        // Plain path: no stored options are applied, and the URL is passed to Glide even when it
        // is null.
        if (!((int) radius > 0)) {
            RequestBuilder requestBuilder = Glide.with(getContext())
                    .load(url);
            RequestListener requestListener = new RequestListener() {

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target,
                                               DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide go on to set the loaded resource into this
                        // view.
                        setImageLoaded(true);
                        return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target,
                                            boolean isFirstResource) {
                        return false;
                }
            };
            requestBuilder = requestBuilder.listener(requestListener);
            requestBuilder.into(this);

        } else if (url != null) {
            // The rounded path runs only for a non-null URL, so a null URL with a positive radius
            // starts no request and leaves the view cleared.
            RequestBuilder requestBuilder = Glide.with(getContext()).load(url).apply(getRequestOptions());

            RequestListener requestListener = new RequestListener() {

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target,
                                               DataSource dataSource, boolean isFirstResource) {
                    setImageLoaded(true);
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target,
                                            boolean isFirstResource) {
                    return false;
                }
            };
            requestBuilder = requestBuilder.listener(requestListener);
                    requestBuilder.into(this);
        }
    }

    public final void setRadius(float value) {
        this.radius = value;
        // Example: a radius of 8.6 adds CenterCrop followed by RoundedCorners(8), while 0.5
        // truncates to 0 and leaves the options unchanged.
        if ((int) radius > 0) {
            BaseRequestOptions options = this.requestOptions;
            Transformation[] transformations = new Transformation[]{(Transformation) (new CenterCrop()), (Transformation) (new RoundedCorners((int) this.radius))};
            options = options.transform((Transformation) (new MultiTransformation(transformations)));
            this.requestOptions = (RequestOptions)options;
        }
        // This only redraws; an image that is already loaded keeps its old corners until
        // setImageUrl is called again.
        invalidate();
    }

    @NonNull
    public final RequestOptions getRequestOptions() {
        return this.requestOptions;
    }

    /**
     * The replacement options take effect only on the rounded path of setImageUrl.
     */
    public final void setRequestOptions(@NonNull RequestOptions requestOptions) {
        this.requestOptions = requestOptions;
    }

    public final boolean getImageLoaded() {
        return this.imageLoaded;
    }

    public final void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }

}
