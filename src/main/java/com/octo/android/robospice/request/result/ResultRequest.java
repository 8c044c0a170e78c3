package com.octo.android.robospice.request.result;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * A SpiceRequest that also carries a second typed result, whose class is given by resultClass.
 */
public abstract class ResultRequest<T, R> extends SpiceRequest<T> {

	public Class<R> resultClass;
    /** Result data (if any). */
    public R result;

    public ResultRequest(final Class<T> clazz, final Class<R> resultClass) {
        super(clazz);
        this.resultClass = resultClass;
    }
}
