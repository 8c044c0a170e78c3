package com.jallevex.apptray.dev.model.widget;

import com.octo.android.robospice.c.a.e;

/**
 * On success, an int type is passed alongside the typed result.
 */
public interface MockWidgetRequestListener<RESULT> {
    void onRequestFailure(e spiceException);
    void onRequestSuccess(RESULT result, int type);
}
