/*
 * Callback pair in which success also receives an int type alongside the result.
 */
package com.jallevex.apptray.dev.model.widget;

import com.octo.android.robospice.persistence.exception.SpiceException;

public interface MockWidgetRequestListener<RESULT> {
    void onRequestFailure(SpiceException spiceException);
    void onRequestSuccess(RESULT result, int type);
}
